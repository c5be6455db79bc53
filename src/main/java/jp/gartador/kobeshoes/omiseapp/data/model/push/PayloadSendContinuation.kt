/*
 * When invoked, it passes the held payload data to the handler's saveUserNotification.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

internal class PayloadSendContinuation(
    private val handler: PushMessageHandler,
    private val payloadData: PushPayloadData
) {
    suspend fun invokeOnScope() {
        handler.saveUserNotification(payloadData)
    }
}

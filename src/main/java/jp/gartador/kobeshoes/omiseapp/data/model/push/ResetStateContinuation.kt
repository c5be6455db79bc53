/*
 * Clears the handler's push-active flag on whatever context the caller uses.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

internal class ResetStateContinuation(
    private val handler: PushMessageHandler
) {
    suspend fun invokeOnScope(){
        handler.setPushActive(false)
    }
}

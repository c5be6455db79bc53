/*
 * Runs on the main thread after a refresh. It always clears the handler's push-active flag, and it
 * opens newsId's detail only when the result is true.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NewsUpdateContinuation(
    private val handler: PushMessageHandler,
    private val newsId: String
) {
    suspend fun invokeWithFlag(result: Boolean) {
        withContext(Dispatchers.Main) {
            handler.setPushActive(false)
            if (result) {
                handler.openNewsDetail(newsId)
            }
        }
    }
}

/*
 * Sends a push-driven URL to the web screen by putting it into a Bundle as MOVE_URL. The Bundle
 * goes either into the visible web fragment's arguments or through navigation.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import android.os.Bundle

import kotlinx.coroutines.CoroutineScope

/**
 * URL遷移処理用コルーチン
 *
 */
class MoveWebCoroutine(
    private val url: String,
    private val handler: PushMessageHandler
) {
    suspend fun launch(contText: CoroutineScope): Unit? {
        val bundle = Bundle()
        bundle.putString("MOVE_URL", url)

        // Returns null and does nothing when the handler has no activity, and returns Unit
        // otherwise.
        return handler.getActivity()?.let { activity ->
            if (activity.isSameFragmentVisible("fragment_web", activity.webFragment)) {
                activity.webFragment!!.requireArguments().putAll(bundle)
            } else {
                activity.navigate(
                    "PushMessageHandler",
                    "move_web",
                    bundle
                )
            }
            Unit
        }
    }
}

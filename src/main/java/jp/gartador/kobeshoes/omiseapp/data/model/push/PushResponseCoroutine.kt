package jp.gartador.kobeshoes.omiseapp.data.model.push

import io.sentry.android.core.SentryLogcatAdapter

import java.io.IOException

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl

import kotlinx.coroutines.CoroutineScope

import org.xmlpull.v1.XmlPullParserException

/**
 * レスポンス取り込み用コルーチン
 *
 */
class PushResponseCoroutine(
    private val response: String?,
    private val socketTimedOut: Boolean,
    private val completedCallback: suspend (Boolean) -> Unit,
    private val rootActivity: RootActivityImpl
) {
    suspend fun launch(contText: CoroutineScope) {
        try {
            // A blank body or a timeout counts as failure before any store state is touched.
            if (response.isNullOrBlank() || socketTimedOut) {
                completedCallback(false)
                return
            }

            // The app info answer carries the news list the news destination is looked up in.
            RootActivityImpl.colorStore.parse(response)

            // Only reached when every store step finished without throwing.
            completedCallback(true)
        } catch (e: IOException) {
            SentryLogcatAdapter.e("PushMessageHandler", "IOException occurred:", e)
            completedCallback(false)
        } catch (e: XmlPullParserException) {
            SentryLogcatAdapter.e("PushMessageHandler", "XmlPullParserException occurred:", e)
            completedCallback(false)
        }
    }
}

/*
 * Applies a server response that touches only coupon uses on the shared deviceInfo, then reports
 * the outcome through completedCallback. A null, blank or timed-out response returns early with
 * false. Parse errors of the IO or XML kind are logged and reported as false.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import jp.gartador.kobeshoes.RootActivityImpl
import org.xmlpull.v1.XmlPullParserException

internal class PartialResponseContinuation(
    private val response: String?,
    private val socketTimedOut: Boolean,
    private val completedCallback: suspend (Boolean) -> Unit
) {
    suspend fun invokeOnScope(){
        try {
            if (response.isNullOrBlank() || socketTimedOut) {
                completedCallback(false)
                return
            }
            // Unlike the full path, coupons are neither reset nor de-duplicated here, so only the
            // uses are rebuilt.
            RootActivityImpl.deviceInfo.resetCouponUses()
            RootActivityImpl.deviceInfo.parse(response)
            RootActivityImpl.deviceInfo.sortCouponUses()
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

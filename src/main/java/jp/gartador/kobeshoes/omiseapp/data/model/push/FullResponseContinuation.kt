/*
 * Applies a server response to the shared deviceInfo and reports the outcome through
 * completedCallback. A null, blank or timed-out response reports false without touching
 * deviceInfo. Otherwise the coupon data is rebuilt and the callback gets true. IOException and
 * XmlPullParserException are logged and reported as false.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import jp.gartador.kobeshoes.RootActivityImpl
import org.xmlpull.v1.XmlPullParserException

internal class FullResponseContinuation(
    private val response: String?,
    private val socketTimedOut: Boolean,
    private val completedCallback: suspend (Boolean) -> Unit
) {
    suspend fun invokeOnScope(){
        try {
            if (response.isNullOrBlank() || socketTimedOut) {
                completedCallback(false)
            } else {
                // The reset runs before parse, so if parse throws, the coupons are already cleared
                // and the cleanup and sort steps after it are skipped.
                RootActivityImpl.deviceInfo.resetCoupons()
                RootActivityImpl.deviceInfo.parse(response)
                RootActivityImpl.deviceInfo.removeDuplicateCoupons()
                RootActivityImpl.deviceInfo.removeDuplicateUses()
                RootActivityImpl.deviceInfo.resetCouponUses()
                RootActivityImpl.deviceInfo.sortCouponUses()
                completedCallback(true)
            }
        } catch (e: IOException) {
            SentryLogcatAdapter.e("PushMessageHandler", "IOException occurred:", e)
            completedCallback(false)
        } catch (e: XmlPullParserException) {
            SentryLogcatAdapter.e("PushMessageHandler", "XmlPullParserException occurred:", e)
            completedCallback(false)
        }
    }
}

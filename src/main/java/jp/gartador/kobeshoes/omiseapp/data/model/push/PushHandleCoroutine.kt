/*
 * After a push, it optionally registers the device and then clears the handler's push-active flag
 * on the main thread. The coupon detail opens only when registration reports success.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import jp.gartador.kobeshoes.RootActivityImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * プッシュ受信ハンドル用コルーチン
 *
 */
class PushHandleCoroutine(
    private val handler: PushMessageHandler,
    private val rootActivity: RootActivityImpl,
    private val couponId: String
) {
    suspend fun launchFlag (flag: Boolean) {
        if (flag) {
            // The flag is cleared on Main in both branches, and with flag true it first waits for
            // the registration callback.
            handler.sendDeviceRegistration(rootActivity) { couponResult ->
                withContext(Dispatchers.Main) {
                    handler.setPushActive(false)
                    if (couponResult) {
                        handler.openCouponDetail(couponId)
                    }
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                handler.setPushActive(false)
            }
        }
    }
}

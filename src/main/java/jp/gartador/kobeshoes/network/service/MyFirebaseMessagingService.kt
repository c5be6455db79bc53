/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming push into a dialog activity,
 * a started activity, a system notification or a queued background job. onMessageReceived splits
 * messages by whether they carry a notification block. Notification messages are parsed into a
 * PushPayloadData, which either opens RootActivityImpl directly or goes to PushNotifier. Data-only
 * messages are filtered against the stored shop list, then either raise SleepAlertDialogActivity
 * with vibration or hand their fields to WorkManager. Refreshed tokens are saved in AppPreferences
 * and announced by broadcast, and exceptions during message handling are logged rather than
 * rethrown.
 */
package jp.gartador.kobeshoes.network.service

import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.storage.AppPreferences
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushAction
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushDestination
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushPayloadData
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * インストール毎のユニークなFIDを取得
     */
    init {
        // The lookup is asynchronous, and the id is written to preferences only when the task
        // succeeds; on failure nothing is stored.
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                AppPreferences.getInstance(applicationContext).setDeviceIdFcm(
                    task.result
                )
            }
        }
    }

    /**
     * WorkManager データを設定して通知Workerをキューに追加する共通処理
     */
    private fun enqueueNotificationWork(data: Map<String, String?>) {
        // The dialog title and close label come from string resources rather than from the
        // message, so the worker receives the device's localized text.
        val titleDialog = getString(R.string.dialog_notification_title)
        val buttonDialog = getString(R.string.dialog_button_close)

        // apps_name and apps_id are renamed to app_name and app_id; every other key keeps its
        // name, and a key missing from the message is stored as null.
        val workManagerData: Data = Data.Builder()
            .putString("app_name", data["apps_name"])
            .putString("app_id", data["apps_id"])
            .putString("title", titleDialog)
            .putString("button", buttonDialog)
            .putString("message", data["message"])
            .putString("push_messages_id", data["push_messages_id"])
            .putString("news_id", data["news_id"])
            .putString("coupons_id", data["coupons_id"])
            .putString("tickets_id", data["tickets_id"])
            .putString("histories_id", data["histories_id"])
            .putString("push_notification_id", data["push_notification_id"])
            .build()

        val myWorkRequest = OneTimeWorkRequestBuilder<OldMyMessagingWorker>()
            .setInputData(workManagerData)
            .build()

        // beginWith followed by enqueue queues this single request as a one-step chain; the work
        // runs later, outside this callback.
        WorkManager.getInstance(this).beginWith(myWorkRequest).enqueue()
    }

    /**
     * data型通知メッセージの処理
     */
    private fun handleDataMessage(remoteMessage: RemoteMessage) {
        // A data message with an empty payload is ignored entirely and touches no preferences.
        if (remoteMessage.data.isNotEmpty()) {
            val data          = remoteMessage.data
            val dataApps_name = data["apps_name"]
            val dataApps_id   = data["apps_id"]
            val dataMessage   = data["message"]
            val newsId        = data["news_id"]
            val couponId      = data["coupons_id"]
            val ticketId      = data["tickets_id"]
            val stampId       = data["histories_id"]
            val push_notification_id = data["push_notification_id"]

            // This flag is set for every non-empty data message before the shop filter below, so
            // it is recorded even when the message is then dropped.
            AppPreferences.getInstance(applicationContext)
                .setStartActivitySuccess(true)
            val arrayShop = AppPreferences.getInstance(this).getArrayShop()

            // When the stored shop list is non-empty, the message is dropped unless the list's
            // text contains the exact fragment "APP_ID": followed by apps_id; for apps_id 12 the
            // list must contain "APP_ID":12. An empty list accepts every message, and because this
            // is a substring test, "APP_ID":12 also matches a stored "APP_ID":123.
            if (!arrayShop.isEmpty() && !arrayShop.contains("\"APP_ID\":$dataApps_id")) {
                return
            }

            // While RootActivityImpl.isFirstLaunch is set, the user is alerted directly with
            // vibration and a dialog activity; otherwise the payload goes to the background worker
            // and nothing is shown from here.
            if (RootActivityImpl.isFirstLaunch) {
                // Waveform timings are in milliseconds and alternate off and on: wait 0, vibrate
                // 100, pause 300, vibrate 1000. Repeat index -1 plays the pattern once.
                val pattern = longArrayOf(0, 100, 300, 1000)
                val vibrator =
                    applicationContext.getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))

                // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
                // clears the activities above an existing instance of the dialog in the task.
                val mainIntent = Intent(applicationContext, SleepAlertDialogActivity::class.java)
                mainIntent.apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The ids are passed as nullable strings exactly as received, under the same
                    // keys the data message used.
                    type = "notification"
                    putExtra("message", dataMessage)
                    putExtra("app_name", dataApps_name)
                    putExtra("app_id", dataApps_id)
                    putExtra("news_id", newsId)
                    putExtra("coupons_id", couponId)
                    putExtra("tickets_id", ticketId)
                    putExtra("histories_id", stampId)
                    putExtra("push_notification_id", push_notification_id)
                }
                applicationContext.startActivity(mainIntent)
            } else {
                enqueueNotificationWork(data)
            }
        }
    }

    /**
     * notification型通知メッセージの処理
     */
    private fun handleNotificationMessage(remoteMessage: RemoteMessage) {
        try {
            if (remoteMessage.data.isNotEmpty()) {
                val data     = remoteMessage.data
                // The message's app_id is passed to getAppId, and the message is kept only when a
                // non-null result equals that same id; a missing app_id becomes an empty string
                // before the lookup.
                val appId    = data.getOrDefault("app_id", "")
                val appIdPref = AppPreferences.getInstance(applicationContext).getAppId(appId)

                if (appIdPref == null || appId != appIdPref) return

                val messageData = PushPayloadData().also { msg ->
                    msg.appName              = data.getOrDefault("app_name", "")
                    msg.appId                = data.getOrDefault("app_id", "")
                    msg.message              = data.getOrDefault("message", "")
                    msg.title                = data.getOrDefault("title", "")
                    msg.imageUrl             = data.getOrDefault("image_url", "")
                    msg.userNotificationId   = data.getOrDefault("user_notification_id", "")
                    msg.notificationId       = data.getOrDefault("notification_id", "")

                    // A missing action defaults to "{}", which passes the checks below but has no
                    // type, so no action is set. "[]" is skipped outright. Any other text that is
                    // not a JSON object makes JSONObject throw, which the outer catch logs, and
                    // the whole message is dropped.
                    val actionRaw = data.getOrDefault("action", "{}")
                    if (actionRaw != null && actionRaw.isNotEmpty() && actionRaw != "[]") {
                        val actionJson = JSONObject(actionRaw)
                        // isNull is true both for an absent key and for a JSON null, so either
                        // case leaves msg.action unset.
                        if (!actionJson.isNull("type")) {
                            val pushAction = PushAction()
                            pushAction.type  = actionJson.getString("type")
                            // "param" is optional; when it is missing the action keeps no param.
                            if (!actionJson.isNull("param")) {
                                pushAction.param = actionJson.getString("param")
                            }
                            msg.action       = pushAction
                        }
                    }

                    // Only fields that are present and non-null in the destination object are
                    // copied; absent ones keep PushDestination's defaults, and a "{}" destination
                    // leaves msg.destination unset.
                    val destRaw = data.getOrDefault("destination", "{}")
                    if (destRaw != null && destRaw.isNotEmpty() && destRaw != "{}") {
                        val destJson = JSONObject(destRaw)
                        val dest     = PushDestination()
                        if (!destJson.isNull("is_message"))     dest.isMessage     = destJson.getBoolean("is_message")
                        if (!destJson.isNull("user_coupon_id")) dest.userCouponId  = destJson.getString("user_coupon_id")
                        if (!destJson.isNull("user_news_id"))   dest.userNewsId    = destJson.getString("user_news_id")
                        msg.destination = dest
                    }
                }

                // The preference acts as a one-shot switch. The first qualifying message sets it
                // and opens RootActivityImpl with the parcelled payload, and every later message,
                // while the flag stays set, becomes a system notification instead.
                if (!AppPreferences.getInstance(applicationContext).isShowPushMessageDialog()) {
                    AppPreferences.getInstance(applicationContext).setShowPushMessageDialog(true)
                    val mainIntent = Intent(
                        applicationContext,
                        RootActivityImpl::class.java
                    )
                    // The key PUSH_PAYLOAD_DATA and the type push_notification_received match what
                    // MyMessagingWorker puts on its tap intent, so RootActivityImpl receives the
                    // payload the same way from both paths.
                    val bundle = Bundle().also { it.putParcelable("PUSH_PAYLOAD_DATA", messageData) }
                    mainIntent.apply {
                        putExtras(bundle)
                        type = "push_notification_received"
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    startActivity(mainIntent)
                } else {
                    showPushNotification(remoteMessage, messageData)
                }
            }
        } catch (e: Exception) {
            // Parsing and launch failures end here and are logged at debug level only, so such a
            // message produces no dialog and no notification.
            SentryLogcatAdapter.d(TAG, e.toString())
        }
    }

    /**
     * プッシュ通知を表示
     * @param message RemoteMessage
     * @param messageData PushPayloadData
     */
    private fun showPushNotification(message: RemoteMessage, messageData: PushPayloadData) {
        PushNotifier(applicationContext, message, messageData).show()
    }

    /**
     * トークン更新をブロードキャストで通知
     */
    private fun broadcastToken(token: String) {
        // The intent carries only the action RootActivityImpl.broadcastAction and no extras.
        val intent = Intent()
        intent.action = RootActivityImpl.broadcastAction
        this.sendBroadcast(intent)
    }

    /**
     * Push通知受信
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // A message with a notification block takes this branch even when it also carries
            // data. Firebase delivers notification messages here only while the app is in the
            // foreground; in the background the system tray shows them without this call.
            if (remoteMessage.notification != null) {
                handleNotificationMessage(remoteMessage)
            } else {
                handleDataMessage(remoteMessage)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.d(TAG, e.toString())
        }
    }

    /**
     * FCMトークン更新を受信
     * @param refreshedToken トークン
     */
    override fun onNewToken(refreshedToken: String) {
        // The token is stored before the broadcast, so the saved value is already updated when the
        // broadcast goes out.
        AppPreferences.getInstance(applicationContext).setDeviceFcm(refreshedToken)
        broadcastToken(refreshedToken)
    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
    }
}

/*
 * Turns an incoming Intent into push-notification handling: handleIntent branches on the intent
 * type and then shows a dialog, follows an action payload, or rebuilds a PushPayloadData from raw
 * extras and dispatches on its action or destination. Dispatch goes through processUrlPayload
 * (actions, with navigation only for type "url") or processPayload (news id, coupon id or message
 * flag), and each also launches an open report. All background work runs in one Default-dispatcher
 * scope, and UI steps switch to the main thread, where setPushActive(true) marks the activity busy
 * before the network requests. The requests hand their responses to continuation objects. The
 * nested PushMessageDialog shows the message with an optional image and an open button that calls
 * back into the same dispatch methods, and it rebuilds its handler from its arguments when the
 * fragment manager recreates it.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.model.AppConfig
import app.model.CouponListParser
import app.storage.AppPreferences
import cache.BitmapCache
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.network.accessor.AccessorCallback
import jp.gartador.kobeshoes.omiseapp.data.repository.MessageRepository
import jp.gartador.kobeshoes.omiseapp.data.repository.TrackingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import image.BitmapLoader
import java.util.Date
import org.apache.commons.lang.math.NumberUtils
import org.json.JSONObject

/**
 * Both constructor values may be null. Most methods that need the activity return early or do
 * nothing without it, which lets the dialog's no-argument constructor build a placeholder handler.
 */
class PushMessageHandler(
    private val activity: RootActivityImpl?, private val intent: Intent?
) {
    /**
     * Nothing in this class cancels this scope. The UI changes made from its coroutines are
     * wrapped in withContext(Dispatchers.Main).
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    companion object

    /*
     * Push通知受信時のダイアログクラス
     */
    class PushMessageDialog(
        private var pushMessageHandler: PushMessageHandler,
        private var payloadData: PushPayloadData,
        private var btnHide: Boolean) : DialogFragment() {

        /** The fragment manager makes the dialog again this way (after a rotation); onCreate restores it. */
        constructor() : this(PushMessageHandler(null, null), PushPayloadData(), true)

        /**
         * Separate from the handler's scope and used only to load the dialog image off the main
         * thread.
         */
        private val scope = CoroutineScope(Dispatchers.Default)

        /**
         * Assigned in onCreateDialog before the image coroutine is launched, so loadImageFromUrl
         * always finds it initialised.
         */
        private lateinit var pushImageView: ImageView

        companion object {
            /**
             * The payload and btnHide go into the arguments as well as the constructor, because
             * after recreation only the arguments survive and onCreate reads them back from there.
             */
            fun newInstance(pushMessageHandler: PushMessageHandler, payloadData: PushPayloadData, btnHide: Boolean): PushMessageDialog {
                return PushMessageDialog(pushMessageHandler, payloadData, btnHide).apply {
                    arguments = Bundle().apply {
                        putParcelable("PUSH_PAYLOAD_DATA", payloadData)
                        putBoolean("BTN_HIDE", btnHide)
                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // 再生成されたダイアログは引数のペイロードと今のアクティビティで作り直す
            if (pushMessageHandler.getActivity() == null) {
                // A null handler activity marks the placeholder built by the no-argument
                // constructor. The handler is rebuilt around the fragment's current host activity,
                // and the payload falls back to the empty one if the argument is absent.
                pushMessageHandler = PushMessageHandler(activity as RootActivityImpl?, null)
                payloadData = requireArguments().getParcelable("PUSH_PAYLOAD_DATA") ?: payloadData
                btnHide = requireArguments().getBoolean("BTN_HIDE")
            }
        }

        /*
         * 「開く」ボタンを設定します
         */
        private fun addOpenButton(builder: AlertDialog.Builder) {
            // No positive button is added without an activity or when btnHide is true;
            // handleIntent passes true for received notifications, so those dialogs offer only
            // Close.
            val act = (pushMessageHandler.getActivity()) ?: return
            if (btnHide)
                return
            // An action takes precedence over a destination. With neither, the button only closes
            // the dialog and the preference flag stays as it was.
            builder.setPositiveButton(R.string.dialog_button_open) { dialog, _ ->
                if (payloadData.action != null) {
                    //２回対策を入れる
                    pushMessageHandler.processUrlPayload(payloadData)
                    AppPreferences.getInstance(act).setShowPushMessageDialog(false)
                } else if (payloadData.destination != null) {
                    //２回対策を入れる
                    pushMessageHandler.processPayload(payloadData)
                    AppPreferences.getInstance(act).setShowPushMessageDialog(false)
                }
            }
        }

        /*
         * Push通知受信時のダイアログ生成
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Without a handler activity no dialog can be built, so an IllegalStateException is
            // thrown instead.
            val rootActivity = pushMessageHandler.getActivity()
            return rootActivity?.let { activity ->
                AlertDialog.Builder(activity).apply {
                    // タイトルの設定
                    setTitle(getString(R.string.dialog_notification_title))
                    setIcon(2131230942)

                    // Open ボタンの設定
                    addOpenButton(this)

                    // Close ボタンの設定
                    setNegativeButton(R.string.dialog_button_close) { _, _ ->
                        AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
                    }

                    // レイアウトの設定
                    val inflater = layoutInflater
                    // Inflated with no parent because the AlertDialog supplies the container
                    // through setView below.
                    val view = inflater.inflate(R.layout.dialog_push_message, null)

                    // メッセージの設定
                    val textView = view.findViewById<TextView>(R.id.message_textView)
                    if (textView != null) {
                        // For example, appName "Shop" and message "Sale" give "[Shop]  Sale", with
                        // two spaces after the bracket.
                        textView.text = "[${payloadData.appName}]  ${payloadData.message}"
                    }

                    // 画像の設定
                    pushImageView = (view.findViewById<ImageView>(R.id.push_imageView))

                    // A null or empty imageUrl launches nothing, so the image view keeps the
                    // visibility defined in the layout.
                    payloadData.imageUrl?.let { url ->
                        if (url.isNotEmpty()) {
                            scope.launch {
                                loadImageFromUrl(activity, url)
                            }
                        }
                    }
                    setView(view)

                    // ダイアログの設定
                    this@PushMessageDialog.setCancelable(false)
                }.create()
            } ?: throw IllegalStateException("Activity cannot be null")
        }

        /*
         * 指定されたURLから画像をロードします
         */
        private suspend fun loadImageFromUrl(rootActivity: RootActivityImpl, urlString: String) {
            try {
                // Only the text before the first "/" is used as the key for both the cache and the
                // loader. For example, "123/x" gives "123", which passes, while a value starting
                // "https:" fails the numeric check and the image is hidden.
                val url = urlString.split("/").first()
                if (!NumberUtils.isNumber(url)) {
                    // 画像を非表示にして終了します。
                    withContext(Dispatchers.Main) {
                        pushImageView.visibility = View.GONE
                    }
                    return
                }
                // A cache hit is read back as is, while a fresh load is stored only when it
                // returned a bitmap.
                val cacheCheck = BitmapCache.contains(url)
                val image = if (cacheCheck) BitmapCache.get(url) else BitmapLoader.loadBitmap(rootActivity, url)
                if (image != null && !cacheCheck) {
                    BitmapCache.put(url, image)
                }
                withContext(Dispatchers.Main) {
                    // If the handler's activity is null by now, the exception is caught below and
                    // only logged.
                    pushMessageHandler.getActivity()!!.apply {
                        // Both sides are multiplied by the activity's scaleFactor, so a 200x100
                        // bitmap with factor 1.5 becomes 300.0x150.0. With factor 1, or no image,
                        // the else branch runs instead.
                        if (this.scaleFactor != 1f && image != null) {
                            val scaledImage =
                                BitmapScaler.scaleBitmap(
                                    image,
                                    image.width.times(this.scaleFactor).toDouble(),
                                    image.height.times(this.scaleFactor).toDouble()
                                )
                            pushImageView.visibility = View.VISIBLE
                            pushImageView.setImageBitmap(scaledImage)
                        } else {
                            // When no bitmap was obtained, the view's visibility is left
                            // unchanged.
                            image?.apply {
                                // ImageView に画像を設定します。
                                pushImageView.visibility = View.VISIBLE
                                pushImageView.setImageBitmap(image)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including loader errors, is logged and swallowed, and the dialog
                // stays open without an image.
                SentryLogcatAdapter.e("PushMessageHandler", "Exception occurred:", e)
            }
        }

    }

    /*
     * インテントの種類に応じてプッシュメッセージのダイアログを表示します。
     */
    fun handleIntent() {
        // A null intent does nothing. "notification_push_alert_access" only dispatches the action,
        // "push_notification_received" shows the dialog, and any other type is parsed from
        // individual extras.
        intent?.apply {
            if (type != null && type == "notification_push_alert_access") {
                extras?.apply {
                    val data = this.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")
                    data?.apply {
                        processUrlPayload(data)
                    }
                }
            } else if (type != null && type == "push_notification_received") {
                extras?.apply {
                    val data = this.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")
                    data?.apply {
                        // The payload needs a title and a message. Vibration, dialog and report
                        // are all skipped when either is empty or the message is the literal "[]".
                        if (this.title!!.isNotEmpty() && this.message!!.isNotEmpty() && this.message != "[]") {
                            vibrateDevice()
                            showPushDialog(this, true)
                            // The open report runs concurrently with the dialog, so its completion
                            // is not ordered against the user's response.
                            scope.launch {
                                removeUserNotification(data)
                            }
                        }
                    }
                }
            } else {
                // The label lets the inner apply on PushPayloadData still read from the Bundle.
                // Missing keys become empty strings.
                extras?.apply extrasBundle@{
                    val data = PushPayloadData().apply {
                        this.appId = this@extrasBundle.getString("app_id", "")
                        this.appName = this@extrasBundle.getString("app_name", "")
                        this.title = this@extrasBundle.getString("title", "")
                        this.message = this@extrasBundle.getString("message", "")
                        this.imageUrl = this@extrasBundle.getString("image_url", "")
                        this.userNotificationId = this@extrasBundle.getString("user_notification_id", "")
                        this.notificationId = this@extrasBundle.getString("notification_id", "")
                    }
                    // パース・アクション
                    this.getString("action", "{}")?.run {
                        if (isNotEmpty() && this != "[]") {
                            val jsonObject = JSONObject(this)
                            if (!jsonObject.isNull("type")) {
                                val pushAction = PushAction()
                                pushAction.type = jsonObject.getString("type")
                                // "param" is optional; when it is missing the action keeps no param.
                                if (!jsonObject.isNull("param")) {
                                    pushAction.param = jsonObject.getString("param")
                                }
                                data.action = pushAction
                            }
                        }
                    }
                    // パース・デスティネーション
                    this.getString("destination", "{}")?.run {
                        // Unlike the action check, this one rejects "{}". Any other object, even
                        // one without the known keys, yields a PushDestination holding only its
                        // own defaults.
                        if (isNotEmpty() && this != "{}") {
                            val jsonObject = JSONObject(this)
                            val pushDestination = PushDestination()
                            if (!jsonObject.isNull("is_message")) {
                                pushDestination.isMessage = jsonObject.getBoolean("is_message")
                            }
                            if (!jsonObject.isNull("user_coupon_id")) {
                                pushDestination.userCouponId = jsonObject.getString("user_coupon_id")
                            }
                            if (!jsonObject.isNull("user_news_id")) {
                                pushDestination.userNewsId = jsonObject.getString("user_news_id")
                            }
                            data.destination = pushDestination
                        }
                    }
                    // The open report is launched before dispatch. An action wins over a
                    // destination, and with neither only the report runs.
                    if (data.title!!.isNotEmpty() && data.message!!.isNotEmpty() && data.message != "[]") {
                        //開封報告
                        scope.launch {
                            removeUserNotification(data)
                        }
                        if (data.action != null) {
                            processUrlPayload(data)
                            //２回対策を入れる
                            AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
                        } else if (data.destination != null) {
                            processPayload(data)
                            //２回対策を入れる
                            AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
                        }
                    }
                }
            }
        }
    }

    /*
     * ペイロードデータに応じて処理を実行します。
     */
    private fun processPayload(data: PushPayloadData) {
        //再確認
        data.destination?.apply {
            // Only the first match among news id, coupon id and the message flag is followed. The
            // open report below is launched whenever a destination exists, even if none of them
            // matched.
            if (!this.userNewsId.isNullOrBlank()) {
                scope.launch {
                    loadAppInfo(this@apply.userNewsId)
                }
            } else if (!this.userCouponId.isNullOrBlank()) {
                scope.launch {
                    syncNotificationState(this@apply.userCouponId)
                }
            } else if (this.isMessage) {
                scope.launch {
                    registerUserPushId(data)
                }
            }
            //開封報告
            scope.launch {
                saveUserNotification(data)
            }
        }
    }

    /*
     * ペイロードデータに応じて処理を実行します。"url".
     */
    private fun processUrlPayload(data: PushPayloadData?) {
        // Every action type gets an open report, but only type "url" starts navigation to its
        // param.
        if (data?.action != null) {
            data.action?.apply {
                if (this.type == "url") {
                    scope.launch {
                        sendTokenSuspend(this@apply.param)
                    }
                }
                //開封報告
                scope.launch {
                    saveUserNotification(data)
                }
            }
        }
    }

    /*
     * 端末にバイブレーションを発生させ、ユーザーへの触覚通知を提供します。
     */
    private fun vibrateDevice() {
        // API 31 and later obtain the default vibrator through VibratorManager, while older
        // versions use the legacy vibrator service. Without an activity there is no vibration.
        val vibrator = activity?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    this.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION") this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        }
        // vibrate
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 100, 200, 200), VibrationEffect.DEFAULT_AMPLITUDE
            )
        )
    }

    /**
     * 指定した URL への遷移処理を実行します。
     */
    private suspend fun sendTokenSuspend(urlString: String?) {
        // A null or blank URL does nothing. Otherwise two Main-thread blocks run in sequence, and
        // the MoveWebCoroutine block starts only after the EmptySuspendCoroutine block has
        // returned.
        try {
            if (!urlString.isNullOrBlank()) {
                withContext(Dispatchers.Main) {
                    EmptySuspendCoroutine().launch(this)
                }
                withContext(Dispatchers.Main) {
                    MoveWebCoroutine(urlString, this@PushMessageHandler).launch(this)
                }
            }

        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "error: ", e)
        }
    }

    /*
     * プッシュ設定を取得し、アプリの時刻を保存します。
     */
    private suspend fun syncNotificationState(couponId: String?) {
        // Without an activity the method returns before the busy flag is set. A null couponId
        // throws at the bang and is caught and logged below.
        try {
            val rootActivity = activity ?: return
            withContext(Dispatchers.Main) {
                setPushActive(true)
            }
            // The PushHandleCoroutine's launchFlag is passed as the response callback. The app
            // time is then stored as the current epoch milliseconds under this activity's appId,
            // once fetchPushSettings has returned.
            fetchPushSettings(rootActivity, PushHandleCoroutine(this@PushMessageHandler, rootActivity, couponId!!)::launchFlag)
            val currentTime = Date().time
            AppPreferences.getInstance(rootActivity).setTimeApp(rootActivity.appId, currentTime)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "Exception occurred:", e)
        }
    }

    /**
     * プッシュ設定を取得するための HTTP リクエストを送信します。
     */
    private fun fetchPushSettings(
        rootActivity: RootActivityImpl,
        callback: suspend (Boolean) -> Unit
    ) {
        // The app id goes in a query parameter. For example, base B, path P and appId 7 give
        // "BP?apps_id=7".
        val urlString =
            "${AppConfig.getInstance().baseUrl}${AppConfig.getInstance().settingsPath}?apps_id=${rootActivity.appId}"
        val user = AppConfig.getInstance().basicAuthUser
        val password = AppConfig.getInstance().basicAuthPassword
        // The response callback relaunches on this handler's scope, so FullResponseContinuation
        // and the caller's callback run off the main thread.
        val request = AccessorCallback.HttpRequest(urlString, user, password, { _, response, _, success ->
            scope.launch {
                FullResponseContinuation(response, success, callback).invokeOnScope()
            }
        })

        // 認証トークン、ユーザーID(認証用)を設定します。
        val authToken = AppPreferences.getInstance(rootActivity).getAppToken(rootActivity.appId)
        val userId = AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId)

        val headersCallback = SolvilixAuthHeaders(authToken, userId)

        request.auth(AccessorCallback.AuthType.BASIC)
            .bodyType(AccessorCallback.BodyType.POST_FORM)
            .headers(headersCallback)
            .timeout(60)

        // HTTPリクエストを実行します。
        request.build().execute()
    }

    /*
     * デバイス登録の HTTP リクエストを送信します。
     */
    internal fun sendDeviceRegistration(
        rootActivity: RootActivityImpl, callback: suspend (Boolean) -> Unit
    ) {
        // Built like fetchPushSettings, but it posts to pushPath without the app id in the URL,
        // uses AuthHeaders, and hands the response to PartialResponseContinuation.
        val urlString = "${AppConfig.getInstance().baseUrl}${AppConfig.getInstance().pushPath}"
        val user = AppConfig.getInstance().basicAuthUser
        val password = AppConfig.getInstance().basicAuthPassword
        val request = AccessorCallback.HttpRequest(urlString, user, password, { _, response, _, success ->
            scope.launch {
                PartialResponseContinuation(response, success, callback).invokeOnScope()
            }
        })

        // 認証トークン、ユーザーID(認証用)を設定します。
        val authToken = AppPreferences.getInstance(rootActivity).getAppToken(rootActivity.appId)
        val userId = AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId)

        val headersCallback = AuthHeaders(authToken, userId)
        request.auth(AccessorCallback.AuthType.BASIC)
            .bodyType(AccessorCallback.BodyType.POST_FORM)
            .headers(headersCallback)
            .timeout(60)

        // HTTPリクエストを実行します。
        request.build().execute()
    }

    /*
     * 通知メッセージを同期し、表示処理を行います。
     */
    private suspend fun registerUserPushId(data: PushPayloadData) {

        // A missing activity or a blank userNotificationId returns before the busy flag is set.
        // Null appId or notificationId values throw and are caught below.
        try {
            val rootActivity = activity ?: return
            val userNotificationId = data.userNotificationId
            if (userNotificationId.isNullOrBlank()) {
                return
            }
            withContext(Dispatchers.Main) {
                setPushActive(true)
            }
            // push_idの取得
            val userId = AppPreferences.getInstance(rootActivity).getUserId(data.appId!!)
            // システム通知ID保存
            if (MessageRepository.syncMessageByNotification(rootActivity, data.appId!!, userId, data.notificationId!!)) {
                // A successful sync records the notification id on the activity.
                // PayloadSendContinuation is then launched as a separate coroutine, so it can
                // still be running after the reset below.
                rootActivity.setNotificationId(data.notificationId!!)
                //表示
                scope.launch {
                    PayloadSendContinuation(this@PushMessageHandler, data).invokeOnScope()
                }
            }
            // The reset runs whether or not the sync succeeded, but it is skipped if anything
            // above threw.
            withContext(Dispatchers.Main) {
                ResetStateContinuation(this@PushMessageHandler).invokeOnScope()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "Exception occurred:", e)
        }


    }

    /*
     * アプリ情報を取得します。
     */
    private suspend fun loadAppInfo(newsId: String?) {
        // The busy flag is set before requestAppInfo. A null newsId throws at the bang and is
        // caught below.
        try {
            val rootActivity = activity ?: return
            withContext(Dispatchers.Main) {
                setPushActive(true)
            }
            requestAppInfo(rootActivity, NewsUpdateContinuation(this@PushMessageHandler, newsId!!)::invokeWithFlag)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "error: ", e)
        }
    }

    /*
     * 個別のクーポンを表示します。
     */
    internal fun openCouponDetail(couponId: String) {
        activity?.apply {
            // couponId must be numeric, or toInt throws NumberFormatException. For example, "12"
            // matches the CouponUse with id 12 and passes COUPON_ID 12. When nothing matches, the
            // method does not navigate.
            val coupon = (RootActivityImpl.deviceInfo.couponUses as List<CouponListParser.CouponUse>).firstOrNull { it.id == couponId.toInt() }
            coupon?.let {
                this.navigate("PushMessageHandler", "move_coupon_detail", Bundle().apply {
                    this.putInt("COUPON_ID", coupon.id)
                })
            }
        }
    }

    /*
     * 個別のニュースを表示します。
     */
    internal fun openNewsDetail(newsId: String) {
        activity?.apply {
            // Works like openCouponDetail, but matches against the news list and passes the
            // entry's date as well as its id.
            val news = RootActivityImpl.colorStore.newsList.firstOrNull { it.id == newsId.toInt() }
            news?.let {
                this.navigate("PushMessageHandler", "move_news_detail", Bundle().apply {
                    this.putString("NEWS_DATE", news.date)
                    this.putInt("NEWS_ID", news.id)
                })
            }
        }
    }

    /*
     * アプリ情報を取得するための HTTP リクエストを送信します。
     */
    private fun requestAppInfo(
        rootActivity: RootActivityImpl,
        callback: suspend (Boolean) -> Unit
    ) {
        // Unlike fetchPushSettings, the app id goes in the path. For example, base B, path P and
        // appId 7 give "BPapps_id/7".
        val urlString =
            "${AppConfig.getInstance().baseUrl}${AppConfig.getInstance().appInfoPath}apps_id/${rootActivity.appId}"
        val user = AppConfig.getInstance().basicAuthUser
        val password = AppConfig.getInstance().basicAuthPassword
        val request = AccessorCallback.HttpRequest(urlString, user, password, { _, response, _, success ->
            scope.launch {
                PushResponseCoroutine(response, success, callback, rootActivity).launch(this)
            }
        })

        // 認証トークン、ユーザーID(認証用)を設定します。
        val authToken = AppPreferences.getInstance(rootActivity).getAppToken(rootActivity.appId)
        val userId = AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId)

        // Two header providers are combined: the first is set through headers, the second appended
        // through addHeaders.
        val headersCallback = SolvilixAuthHeadersAlt(authToken, userId)
        val appIdHeadersCallback = AppsIdHeaders(rootActivity)
        request.auth(AccessorCallback.AuthType.BASIC)
            .bodyType(AccessorCallback.BodyType.POST_FORM)
            .headers(headersCallback)
            .addHeaders(appIdHeadersCallback)
            .timeout(60)

        // HTTPリクエストを実行します。
        request.build().execute()
    }

    /*
     * Push通知受信時のダイアログを表示します
     */
    fun showPushDialog(payloadData: PushPayloadData, btnHide: Boolean) {
        // Without an activity nothing is shown. Any dialog under the same tag is removed first, so
        // at most one push dialog is attached.
        val rootActivity = getActivity() ?: return
        dismissFragmentByTag(rootActivity.supportFragmentManager, "PushMessageDialog")
        PushMessageDialog.newInstance(this, payloadData, btnHide).apply {
            return this.show(rootActivity.supportFragmentManager, "PushMessageDialog")
        }
    }

    /*
     * アクティビティからダイアログフラグメントを閉じる
     */
    private fun dismissFragmentByTag(
        fragmentManager: FragmentManager?, tag: String
    ) {
        // When no fragment carries the tag, the method returns before clearing the preference
        // flag.
        fragmentManager?.apply {
            //ダイアログを追っかけから消す
            val fragment = this.findFragmentByTag(tag) ?: return
            if (fragment is DialogFragment) {
                val dialogFragment = fragment as DialogFragment
                // dialogが生成済みで表示されているならば閉じる
                val dialog = dialogFragment.getDialog()
                if (dialog != null && dialog.isShowing()) {
                    // onDismiss is called directly after dismiss() so that the fragment's own
                    // dismiss handling runs before it is removed.
                    dialog.dismiss()
                    // Fragment#onDismissを呼ぶ
                    dialogFragment.onDismiss(dialog)
                }
            }
            // fragment を削除
            val t = this.beginTransaction()
            // commitAllowingStateLoss lets the removal go through even after the activity saved
            // its state. executePendingTransactions then applies it at once, so the new dialog
            // shown under the same tag is not confused with the old one.
            t.remove(fragment)
            t.commitAllowingStateLoss()

            // すぐに fragment 削除
            this.executePendingTransactions()
            //フラグをfalseに
            AppPreferences.getInstance(activity).setShowPushMessageDialog(false)
        }
    }

    /*
     * プッシュ通知の開封報告を送信します。
     */
    internal suspend fun saveUserNotification(data: PushPayloadData) {
        // Despite its name, this sends an access report through TrackingRepository. It is skipped
        // without an activity or a userNotificationId, and failures are only logged.
        try {
            val rootActivity = activity ?: return
            val userNotificationId = data.userNotificationId
            if (userNotificationId.isNullOrBlank()) {
                return
            }
            // push_idの取得
            val userId = AppPreferences.getInstance(rootActivity).getUserId(data.appId!!)
            TrackingRepository.reportUserNotificationAccess(rootActivity, data.appId!!, userId, data.userNotificationId!!)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "Exception occurred:", e)
        }
    }

    /*
     * プッシュ通知の閲覧報告を送信します。
     */
    private suspend fun removeUserNotification(data: PushPayloadData) {
        // Sends the open report under the same guards as saveUserNotification, differing only in
        // the TrackingRepository call.
        try {
            val rootActivity = activity ?: return
            val userNotificationId = data.userNotificationId
            if (userNotificationId.isNullOrBlank()) {
                return
            }
            // push_idの取得
            val userId = AppPreferences.getInstance(rootActivity).getUserId(data.appId!!)
            TrackingRepository.reportUserNotificationOpen(rootActivity, data.appId!!, userId, data.userNotificationId!!)
        } catch (e: Exception) {
            SentryLogcatAdapter.e("PushMessageHandler", "Exception occurred:", e)
        }
    }

    /**
     * 通知状態を変更します。
     */
    internal fun setPushActive(state: Boolean) {
        // The same state drives both the activity's dialog flag and its progress indicator.
        // Callers in this class invoke it inside withContext(Dispatchers.Main).
        activity?.apply {
            this.isDialogShowing = state
            this.showProgress(state)
        }
    }

    /**
     * PushMessageDialog calls this to tell a live handler from the placeholder one.
     */
    fun getActivity(): RootActivityImpl? {
        return this.activity
    }

}

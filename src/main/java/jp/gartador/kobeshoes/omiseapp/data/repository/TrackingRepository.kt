package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import android.os.Build
import app.model.AppConfig
import app.net.HttpRequest
import jp.gartador.kobeshoes.common.method.BitmapScaler

/**
 * 外部ロギングサーバーへのリクエストを行うためのリポジトリ
 */
object TrackingRepository {
    private val TAG = "TrackingRepository"

    /**
     * Read once, when the object is first used, so every report below goes to the same base URL
     * for the life of the process.
     */
    private val requestUrl = AppConfig.getInstance().getTrackingUrl()
    /**
     * アプリアップデートのサーバーリクエスト
     */
    fun reportAppActivation(
        appContext: Context,
        appId: String,
        userId: String
    ) {
        // Despite the name, these values are passed as request parameters, not HTTP headers. The
        // OS value joins the prefix with no space, e.g. release "14" gives "Android14".
        val headers = mapOf(
            "app_version" to BitmapScaler.getVersionName(),
            "os" to "Android${Build.VERSION.RELEASE}",
            "user_id" to userId
        )

        // The response text is discarded and nothing is returned, so callers cannot tell whether
        // the report reached the server.
        HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/activation/app_update")
    }

    /**
     * クーポン使用のサーバーリクエスト
     */
    fun reportCouponUse(
        appContext: Context,
        appId: String,
        userId: String,
        couponId: String
    ) {
        // The coupon and user IDs are sent as request parameters; the app headers built from the
        // same userId travel separately.
        val headers = mapOf(
            "coupon_id" to couponId,
            "user_id" to userId
        )

        // The result of getText is dropped, as with every report in this object.
        HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/revenue/using_coupon")
    }

    /**
     * ニュース閲覧のサーバーリクエスト
     */
    fun reportNewsRetention(
        appContext: Context,
        appId: String,
        userId: String,
        newsId: String
    ) {
        // The news ID and user ID are passed as request parameters on a GET.
        val headers = mapOf(
            "news_id" to newsId,
            "user_id" to userId
        )

        HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/retention/news")
    }

    /**
     * プッシュ通知閲覧のサーバーリクエスト
     */
    fun reportPushNotificationRetention(
        appContext: Context,
        appId: String,
        userId: String,
        pushNotificationId: String
    ) {
        // The push notification ID and user ID are passed as request parameters on a GET.
        val headers = mapOf(
            "push_notification_id" to pushNotificationId,
            "user_id" to userId
        )

        HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/retention/push_notification")
    }

    /**
     * ユーザー通知アクセスのサーバーリクエスト
     */
    fun reportUserNotificationAccess(
        appContext: Context,
        appId: String,
        userId: String,
        userNotificationId: String
    ) {
        // This content type is set explicitly before the app headers are added.
        val postHeaders = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        val headers = mapOf(
            "user_notification_id" to userNotificationId,
            "user_id" to userId
        )

        // Headers are set first and the app headers second, so whatever setAppHeaders writes comes
        // after the explicit content type.
        HttpRequest.HttpRequestBuilder()
            .setHeaders(postHeaders)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/push_notification/access")

    }

    /**
     * [プッシュ通知閲覧]（展開） のサーバーリクエスト
     */
    fun reportUserNotificationOpen(
        appContext: Context,
        appId: String,
        userId: String,
        userNotificationId: String
    ) {
        // This builds the same request shape as reportUserNotificationAccess and differs only in
        // the endpoint path.
        val postHeaders = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )

        val headers = mapOf(
            "user_notification_id" to userNotificationId,
            "user_id" to userId
        )

        HttpRequest.HttpRequestBuilder()
            .setHeaders(postHeaders)
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/push_notification/open")

    }

    /**
     * Webビュー表示のサーバーリクエスト
     */
    fun reportWebviewRetention(
        appContext: Context,
        appId: String,
        userId: String,
        url: String
    ) {
        // The full page URL is sent as a request parameter value.
        val headers = mapOf(
            "url" to url,
            "user_id" to userId
        )

        HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(headers)
            .setMethod("GET")
            .build()
            .getText("api/retention/webview")

    }
}

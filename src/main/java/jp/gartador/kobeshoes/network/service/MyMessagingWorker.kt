/*
 * A WorkManager job that posts one system notification from its input data, optionally with a
 * picture downloaded from a URL. doWork decides whether an image is fetched. downloadBitmap opens
 * an HTTPS connection, decodes the response and calls showNotification. showNotification rebuilds
 * a PushPayloadData from the input keys and attaches it to a PendingIntent that reopens
 * RootActivityImpl. The notification id comes from the payload's user notification id, nothing is
 * posted without the notification permission, and doWork reports success whenever it returns.
 */
package jp.gartador.kobeshoes.network.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushAction
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushPayloadData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class MyMessagingWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * タップ時に表示されるActivityにPushPayloadDataを渡して通知を発行する
     */
    private fun showNotification(bitmap: Bitmap?) {
        // The payload is rebuilt from inputData on every call, so the tap target sees only keys
        // the request supplied; absent keys give null fields.
        val pushPayload = buildPushPayload()
        val mainIntent: Intent = Intent(appContext, RootActivityImpl::class.java).apply {
            val bundle = Bundle().also {
                it.putParcelable("PUSH_PAYLOAD_DATA", pushPayload)
            }
            putExtras(bundle)
            type = "push_notification_received"
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The work id as request code gives each notification its own PendingIntent, so each keeps
        // its own payload extras.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            appContext, id.hashCode(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel id is the package name plus ".Notification", so a package x.y gives
        // x.y.Notification; on Android 8 and later the notification appears only if a channel with
        // this id exists.
        val channelId = appContext.packageName + ".Notification"
        val notificationBuilder = NotificationCompat.Builder(appContext, channelId).also {
            it.setSmallIcon(getSmallIconResId())
            it.setContentText(pushPayload.message)
            it.priority = NotificationCompat.PRIORITY_HIGH
            it.setContentIntent(pendingIntent)
        }

        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap)
            // Passing null to bigLargeIcon hides the large icon in the expanded view, so that view
            // shows only the picture while the collapsed view keeps the thumbnail.
            notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null as Bitmap?))
        }
        notificationBuilder.setAutoCancel(true)

        // A null user notification id posts nothing, and an empty one uses id 0. Any other value
        // is parsed with toInt, so it must be a decimal integer: "42" posts as id 42 and replaces
        // an earlier notification with the same id.
        val notificationId = pushPayload.userNotificationId?.let {
            if (it.isNotEmpty()) {
                it
            } else {
                "0"
            }
        }
        val notificationManager = NotificationManagerCompat.from(appContext)
        notificationId?.let {
            // Without the POST_NOTIFICATIONS permission granted, the method returns without
            // posting and without logging.
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return
            }
            notificationManager.notify(it.toInt(), notificationBuilder.build())
        }
    }

    /**
     * WorkerのinputDataからPushPayloadDataを再構築する
     */
    private fun buildPushPayload(): PushPayloadData {
        return PushPayloadData().apply {
            appName            = inputData.getString("app_name")
            appId              = inputData.getString("app_id")
            message            = inputData.getString("message")
            title              = inputData.getString("title")
            imageUrl           = inputData.getString("image_url")
            userNotificationId = inputData.getString("user_notification_id")
            val actionType  = inputData.getString("action_type")
            val actionParam = inputData.getString("action_param")
            // An action is attached only when action_type is non-empty and action_param is present
            // and not "[]"; a type of "url" with param "[]" leaves the payload without an action.
            if (!actionType.isNullOrEmpty() && actionParam != null && actionParam != "[]") {
                action = PushAction().apply {
                    type  = actionType
                    param = actionParam
                }
            }
        }
    }

    /**
     * 画像を取得して通知を表示する
     */
    private suspend fun downloadBitmap(urlString: String) {
        try {
            val url = URL(urlString)

            // Opening and connecting run on the IO dispatcher, while reading and decoding the
            // stream afterwards runs on the worker's own coroutine context.
            val connection = withContext(Dispatchers.IO) {
                url.openConnection()
            }
            connection as HttpsURLConnection

            connection.doInput = true

            withContext(Dispatchers.IO) {
                connection.connect()
            }

            val inputStream: InputStream = connection.inputStream
            // decodeStream returns null for data it cannot decode, and the notification is then
            // posted without an image.
            val bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream)

            showNotification(bitmap)
        } catch (e: MalformedURLException) {
            // On a malformed URL no notification is posted; on a network failure it is posted
            // without an image.
            SentryLogcatAdapter.e(TAG, "MalformedURLException occurred:", e)
        } catch (e: IOException) {
            SentryLogcatAdapter.e(TAG, "IOException occurred:", e)
            showNotification(null)
        }
    }

    private fun getSmallIconResId(): Int {
        return R.drawable.logo
    }

    override suspend fun doWork(): Result {
        // Only the key notification_image_url selects the download path; a null, empty or
        // whitespace-only value posts without an image.
        val imageUrl = inputData.getString("notification_image_url")

        if (imageUrl.isNullOrBlank()) {
            showNotification(null)
        } else {
            downloadBitmap(imageUrl)
        }

        // Success is returned whatever happened above, so WorkManager never retries this job.
        return Result.success()
    }

    companion object {
        private const val TAG = "MyMessagingWorker"
    }
}

/*
 * Turns a received push into a one-time background job: show() packs the payload's fields, its
 * action's type and param, and the notification's image URL into WorkManager input data, then
 * enqueues a MyMessagingWorker to post it. Each call to show() enqueues a new job.
 */
package jp.gartador.kobeshoes.network.service

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import jp.gartador.kobeshoes.omiseapp.data.model.push.PushPayloadData

/** Posts a received push as a system notification through MyMessagingWorker (with the push's image). */
class PushNotifier(
    private val context: Context,
    private val message: RemoteMessage,
    private val data: PushPayloadData
) {
    fun show() {
        // A missing action or notification image gives null values for those keys rather than
        // leaving the keys out.
        val input = workDataOf(
            "app_name" to data.appName, "app_id" to data.appId, "message" to data.message,
            "title" to data.title, "image_url" to data.imageUrl,
            "user_notification_id" to data.userNotificationId,
            "action_type" to data.action?.type, "action_param" to data.action?.param,
            "notification_image_url" to message.notification?.imageUrl?.toString()
        )
        WorkManager.getInstance(context)
            .enqueue(OneTimeWorkRequestBuilder<MyMessagingWorker>().setInputData(input).build())
    }
}

/*
 * Turns the work's input data into one notification. Tapping it opens RootActivityImpl, with every
 * input pair carried as an intent extra.
 */
package jp.gartador.kobeshoes.network.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl

/** Posts a data push (the older payload: apps_name, message, news/coupon/ticket/history ids) as a notification. */
class OldMyMessagingWorker(private val appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        val intent = Intent(appContext, RootActivityImpl::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each value is put as a String extra under the key it had in the input.
        for ((key, value) in inputData.keyValueMap) intent.putExtra(key, value as String?)
        // Using the hash of the work id as the request code keeps one pending intent per work, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another notification.
        val pendingIntent = PendingIntent.getActivity(
            appContext, this.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Posted on the channel named after the package; the title is app_name, or title when
        // app_name is missing.
        val notification = NotificationCompat.Builder(appContext, appContext.packageName + ".Notification")
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(inputData.getString("app_name") ?: inputData.getString("title"))
            .setContentText(inputData.getString("message"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // A missing or non-numeric push_notification_id gives 0, so such notifications replace one
        // another.
        val id = inputData.getString("push_notification_id")?.toIntOrNull() ?: 0
        try {
            NotificationManagerCompat.from(appContext).notify(id, notification)
        } catch (e: SecurityException) {
            // A SecurityException from posting ends the work as a failure instead of crashing it.
            return Result.failure()
        }
        return Result.success()
    }
}

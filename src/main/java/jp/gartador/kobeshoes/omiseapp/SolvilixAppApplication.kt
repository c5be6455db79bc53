package jp.gartador.kobeshoes.omiseapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.room.Room
import androidx.work.Configuration
import app.data.AppDatabase
import jp.gartador.kobeshoes.R

/**
 * The application: holds the one instance and the local database that the app's classes reach
 * statically.
 */
class SolvilixAppApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // instance is set first, so anything this onCreate reaches already sees it.
        instance = this
        // Room opens the database file only when it is first used, not here.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "solvilix_app.db").build()
        // The channel the app's notifications post to ("<package>.Notification"); from Android 8 none shows without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every start. Creating a channel that already exists does not change its
            // importance.
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                "$packageName.Notification", getString(R.string.dialog_notification_title), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /** WorkManager (the NFC reader's and the notifications' workers) starts with its defaults when first asked. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        // Both are lateinit: reading either before onCreate throws.
        lateinit var instance: SolvilixAppApplication
        lateinit var database: AppDatabase
    }
}

package jp.gartador.kobeshoes.omiseapp

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import app.data.AppDatabase

/**
 * The application: holds the one instance and the local database that the app's classes reach
 * statically.
 */
class SolvilixAppApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        instance = this
        database = Room.databaseBuilder(this, AppDatabase::class.java, "solvilix_app.db").build()
    }

    /** WorkManager (the NFC reader's and the notifications' workers) starts with its defaults when first asked. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        lateinit var instance: SolvilixAppApplication
        lateinit var database: AppDatabase
    }
}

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

    /** WorkManager (the push notification workers) starts on first use with the default setup. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        database = Room.databaseBuilder(this, AppDatabase::class.java, "solvilix_app.db").build()
    }

    companion object {
        lateinit var instance: SolvilixAppApplication
        lateinit var database: AppDatabase
    }
}

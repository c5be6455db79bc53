package jp.gartador.kobeshoes.omiseapp

import android.app.Application

/**
 * The application: holds the one instance that the app's classes reach statically.
 */
class SolvilixAppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: SolvilixAppApplication
    }
}

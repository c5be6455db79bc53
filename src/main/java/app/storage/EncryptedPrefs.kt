package app.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's secret values (account e-mail and password, web auth tokens), kept apart from the
 * other settings in their own private preferences file.
 */
class EncryptedPrefs private constructor(private val prefs: SharedPreferences) {
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        @Volatile private var instance: EncryptedPrefs? = null

        fun getInstance(context: Context): EncryptedPrefs = instance ?: synchronized(this) {
            instance ?: EncryptedPrefs(
                context.applicationContext.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}

package app.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's login e-mail and password, kept in the app's private preferences file
 * "encrypted_prefs". (androidx.security's EncryptedSharedPreferences needs the Android Keystore,
 * which the host here lacks.)
 */
class EncryptedPrefs private constructor(private val prefs: SharedPreferences) {
    /**
     * A missing key, or a stored null, reads as "".
     */
    fun getString(key: String): String = prefs.getString(key, "") ?: ""
    /**
     * apply updates memory at once and writes to disk in the background, so the call does not wait
     * for the file.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        fun getInstance(context: Context) =
            EncryptedPrefs(context.applicationContext.getSharedPreferences("encrypted_prefs", Context.MODE_PRIVATE))
    }
}

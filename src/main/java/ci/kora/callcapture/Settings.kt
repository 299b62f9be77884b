package ci.kora.callcapture

import android.content.Context

/** Réglages donnés par l'app : URL de l'API et identifiant de l'appareil. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** "" tant que l'app ne l'a pas donnée. */
    var apiUrl: String
        get() = prefs.getString(KEY_API_URL, null) ?: ""
        set(value) = prefs.edit().putString(KEY_API_URL, value).apply()

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    companion object {
        private const val PREFS = "kora_settings"
        private const val KEY_API_URL = "apiUrl"
        private const val KEY_DEVICE_ID = "deviceId"
    }
}

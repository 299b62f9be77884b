package ci.kora.callcapture

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * Coffre chiffré des identifiants Kora.
 *
 * La lecture/écriture passe par un singleton (`shared()`) : une seule instance
 * d'EncryptedSharedPreferences par process pour ce fichier.
 */
class CredentialsStore(context: Context) {
    // applicationContext : une instance par process suffit, quel que soit le store appelant.
    private val prefs: SharedPreferences = shared(context.applicationContext ?: context)

    /**
     * apply() writes asynchronously; a following load() still sees the new values in memory.
     */
    fun save(c: Credentials) {
        prefs.edit()
            .putString(KEY_ACCESS, c.accessToken)
            .putString(KEY_REFRESH, c.refreshToken)
            .putLong(KEY_EXPIRES_AT, c.expiresAt)
            .apply()
    }

    /** Null si aucune session ; une erreur de lecture efface le coffre et rend null. */
    fun load(): Credentials? {
        return try {
            // A session needs both tokens; a missing expiry reads as 0, so isExpiringWithin
            // reports true.
            val access = prefs.getString(KEY_ACCESS, null) ?: return null
            val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
            Credentials(access, refresh, prefs.getLong(KEY_EXPIRES_AT, 0))
        } catch (e: Exception) {
            // Coffre illisible : on repart propre, l'appelant traitera l'absence comme déconnecté.
            runCatching { prefs.edit().clear().apply() }
            null
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val FILE = "kora_credentials"
        private const val KEY_ACCESS = "accessToken"
        private const val KEY_REFRESH = "refreshToken"
        private const val KEY_EXPIRES_AT = "expiresAt"
        /**
         * Pause between the two create() attempts in createWithRetry.
         */
        private const val RETRY_DELAY_MS = 250L

        // Une seule instance d'EncryptedSharedPreferences par process.
        @Volatile private var cached: SharedPreferences? = null

        /**
         * Synchronized so concurrent first calls cannot open and cache two separate instances of
         * the file.
         */
        @Synchronized
        private fun shared(context: Context): SharedPreferences {
            cached?.let { return it }
            return open(context).also { cached = it }
        }

        private fun create(context: Context): SharedPreferences =
            EncryptedSharedPreferences.create(
                context,
                FILE,
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                // SIV : les noms de clé chiffrés sont déterministes, donc retrouvables par nom.
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )

        /** Un seul réessai après une courte pause. */
        private fun createWithRetry(context: Context): SharedPreferences =
            try {
                create(context)
            } catch (e: Exception) {
                // One short pause, then a single retry; a second failure propagates to open().
                Thread.sleep(RETRY_DELAY_MS)
                create(context)
            }

        private fun open(context: Context): SharedPreferences {
            try {
                return createWithRetry(context)
            } catch (e: Exception) {
                // Fichier illisible : on le jette et on réessaie.
                context.deleteSharedPreferences(FILE)
                try {
                    return createWithRetry(context)
                } catch (inner: Exception) {
                    // Deuxième échec : on jette aussi la clé principale du Keystore
                    // et on repart avec une clé neuve.
                    runCatching {
                        // Deleting the master key leaves every value encrypted under it
                        // unreadable, hence the file is deleted again below.
                        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                        ks.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    }
                    context.deleteSharedPreferences(FILE)
                    // Les copies en file d'upload dépendent de l'ancienne clé ; un échec
                    // ici ne doit pas empêcher la recréation du coffre.
                    runCatching {
                        UploadQueue(context).resetCopies("clé de chiffrement refaite")
                    }
                    // No catch on this last attempt: a failure here propagates out of the
                    // constructor.
                    return create(context)
                }
            }
        }
    }
}

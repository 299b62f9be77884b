package ci.kora.callcapture

import android.content.SharedPreferences
import ci.kora.callcapture.stubs.AndroidKeyStore
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialsStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun keystore() = AndroidKeyStore.install()

    @Test fun sessionWithoutRefreshTokenIsNone() {
        val store = CredentialsStore(app)
        store.save(Credentials("a1", "r1", 1_800_000_000_000))
        // The one encrypted file of the process, as CredentialsStore opened it.
        val prefs = CredentialsStore::class.java.getDeclaredField("cached")
            .apply { isAccessible = true }.get(null) as SharedPreferences
        prefs.edit().remove("refreshToken").commit()
        assertNull(store.load())
    }
}

// Installs on Robolectric's Android what a phone gives the module and Robolectric lacks; tests and the
// example call it before loading the module, as the device would be ready before the app starts.
package ci.kora.callcapture.stubs

import android.app.Application
import android.os.Environment
import android.provider.ContactsContract
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.OkUrlFactory
import java.io.File
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

object Device {
    fun install(app: Application) {
        AndroidKeyStore.install()
        // The phone's shared storage volume, which Environment's storage checks read first.
        ShadowEnvironment.addExternalDir("emulated/0")
        // 2 GiB free in the app's files (blocks of 4 KiB).
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Android's HttpURLConnection is OkHttp's and takes PATCH, the JVM's does not; once per JVM.
        runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
    }

    /** A recording as the phone's call recorder leaves it in shared storage. */
    fun placeRecording(path: String, bytes: ByteArray, modifiedAt: Long): File =
        File(Environment.getExternalStorageDirectory(), path).apply {
            parentFile!!.mkdirs()
            writeBytes(bytes)
            setLastModified(modifiedAt)
        }
}

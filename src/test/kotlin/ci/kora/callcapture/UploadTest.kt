package ci.kora.callcapture

import androidx.security.crypto.MasterKey
import ci.kora.callcapture.stubs.Device
import ci.kora.callcapture.stubs.KoraApiServer
import java.security.KeyStore
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

class UploadTest : ModuleCase() {
    private val server = KoraApiServer(0, "access-0", "refresh-0")
    private val startedAt = 1_765_800_000_000L
    private val recording = Random(7).nextBytes(300_000)
    /** Bytes the server already holds when the upload is made, as after a cut transfer. */
    private var serverAlreadyHas = 0

    @Before fun queueACall() {
        server.start()
        call("configure", server.url, "device-1")
        signIn()
        call("enqueueUpload", mapOf(
            "callLogId" to "42", "remoteE164" to "+2250707070707", "durationSec" to 95.0, "startedAt" to startedAt.toDouble(),
        ))
    }

    @After fun stopServer() = server.stop()

    override fun onEvent(name: String, body: Map<String, Any?>) {
        if (body["status"] == "uploading") server.uploads.values.single().bytes.write(recording, 0, serverAlreadyHas)
    }

    private fun signIn() =
        call("saveCredentials", mapOf("accessToken" to "access-0", "refreshToken" to "refresh-0", "expiresAt" to 4e12))

    private fun place() = Device.placeRecording("Recordings/Call/Call_0707070707.m4a", recording, startedAt + 95_000)

    private fun statuses() = events.map { it.second["status"] }

    private fun received() = server.uploads.values.single().bytes.toByteArray()

    @Test fun locatesCopiesAndUploadsACall() {
        val file = place()
        Device.placeRecording("Recordings/Call/Call_0101010101.m4a", ByteArray(10), startedAt - 3_600_000)
        assertEquals(emptyList<Any>(), call("runUploadPass"))
        assertArrayEquals(recording, received())
        assertEquals("42", server.uploads.values.single().metadata["callLogId"])
        assertEquals(listOf("copying", "ready", "uploading", "done"), statuses())
        assertEquals("call-u1", events.last().second["serverCallId"])
        assertFalse("deleteLocal", file.exists())
    }

    @Test fun resumesFromTheServersOffset() {
        place()
        serverAlreadyHas = 100_000
        call("runUploadPass")
        val refused = UploadQueue(app).pending().single()
        assertEquals(1, refused.attempts)
        assertEquals("uploading", refused.status)
        call("runUploadPass")
        assertArrayEquals(recording, received())
        assertEquals("done", statuses().last())
    }

    @Test fun endsAsNotFoundWithoutARecording() {
        repeat(4) { call("runUploadPass") }
        val item = UploadQueue(app).pending().single()
        assertEquals(4, item.locateAttempts)
        assertEquals(4, item.stuckPasses)
        call("runUploadPass")
        assertEquals(emptyList<Any>(), call("pendingUploads"))
        assertEquals(listOf("not_found"), statuses())
    }

    @Test fun copiesAgainAfterResetCopies() {
        place()
        call("clearCredentials")
        call("runUploadPass")
        assertEquals("ready", statuses().last())
        // The master key remade, as CredentialsStore does when its file can't be read.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        UploadQueue(app).resetCopies("clé refaite")
        assertEquals("copying", UploadQueue(app).pending().single().status)
        signIn()
        call("runUploadPass")
        assertArrayEquals(recording, received())
        assertEquals(listOf("ready", "uploading", "done"), statuses().takeLast(3))
    }
}

package ci.kora.callcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModuleTest : ModuleCase() {
    private val call42 = mapOf(
        "callLogId" to "42", "remoteE164" to "+2250707070707", "durationSec" to 95.0, "startedAt" to 1.7658e12,
    )

    @Test fun savesReadsAndClearsTheSession() {
        call("saveCredentials", mapOf("accessToken" to "a1", "refreshToken" to "r1", "expiresAt" to 1.8e12))
        assertEquals(mapOf("accessToken" to "a1", "refreshToken" to "r1", "expiresAt" to 1.8e12), call("getCredentials"))
        call("clearCredentials")
        assertNull(call("getCredentials"))
    }

    @Test fun keepsTheSettings() {
        call("configure", "https://api.example", "device-1")
        assertEquals("https://api.example", Settings(app).apiUrl)
        assertEquals("device-1", Settings(app).deviceId)
    }

    @Test fun queuesACallOnceAndListsIt() {
        assertEquals(mapOf("queued" to true, "status" to "locating", "reason" to null), call("enqueueUpload", call42))
        assertEquals(
            mapOf("queued" to false, "status" to "locating", "reason" to "already_queued"),
            call("enqueueUpload", call42),
        )
        val pending = call("pendingUploads") as List<*>
        val item = pending.single() as Map<*, *>
        assertEquals("42", item["callLogId"])
        assertEquals(95, item["durationSec"])
        assertEquals(1.7658e12, item["startedAt"])
        assertEquals("outbound", item["direction"])
    }

    @Test fun collectsHealth() {
        call("enqueueUpload", call42)
        val health = call("collectHealth") as Map<*, *>
        assertEquals(2048, health["freeStorageMb"])
        assertEquals(1, health["pendingUploads"])
        assertEquals("15", health["androidVersion"])
    }
}

package ci.kora.callcapture

import ci.kora.callcapture.stubs.KoraApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApiTest : ModuleCase() {
    private val server = KoraApiServer(0, "access-0", "refresh-0")

    @Before fun startServer() {
        server.start()
        call("configure", server.url, "device-1")
    }

    @After fun stopServer() = server.stop()

    private fun session(refreshToken: String, expiresAt: Double) =
        call("saveCredentials", mapOf("accessToken" to "access-0", "refreshToken" to refreshToken, "expiresAt" to expiresAt))

    @Test fun refreshesAnExpiringSessionOnceAndReportsHealth() {
        session("refresh-0", System.currentTimeMillis() + 10_000.0)
        call("enqueueUpload", mapOf("callLogId" to "42", "remoteE164" to "+2250707070707"))
        call("reportHealth")
        call("reportHealth")

        assertEquals(1, server.refreshes)
        val rotated = call("getCredentials") as Map<*, *>
        assertEquals(server.accessToken, rotated["accessToken"])
        assertEquals(server.refreshToken, rotated["refreshToken"])
        assertEquals(listOf("credentialsRotated" to rotated), events)

        val (deviceId, payload) = server.healthReports.first()
        assertEquals("device-1", deviceId)
        assertEquals(1, payload.getInt("pendingUploads"))
        assertEquals("15", payload.getString("androidVersion"))
        assertTrue(payload.getString("oldestPendingAt").endsWith("Z"))
    }

    @Test fun aRefusedRefreshKeepsTheSessionAndFails() {
        session("refresh-old", 0.0)
        val failure = runCatching { call("reportHealth") }.exceptionOrNull()
        assertEquals(401, (failure as ApiClient.HttpError).code)
        assertEquals("refresh-old", (call("getCredentials") as Map<*, *>)["refreshToken"])
        assertEquals(emptyList<Any>(), server.healthReports)
    }

    @Test fun sendsNothingWithoutADeviceId() {
        session("refresh-0", 0.0)
        call("configure", server.url, null)
        call("reportHealth")
        assertEquals(0, server.refreshes)
        assertEquals(emptyList<Any>(), server.healthReports)
    }
}

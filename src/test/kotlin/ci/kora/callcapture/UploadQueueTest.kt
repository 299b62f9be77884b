package ci.kora.callcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun call(callLogId: String) =
        QueueItem.fromCall(callLogId, "+2250707070707", "outbound", 1_765_000_000_000, 42, null, null)

    @Test fun resetCopiesSendsCopiedItemsBackToCopying() {
        val queue = UploadQueue(app)
        queue.enqueue(call("c1").apply { status = "uploading"; encryptedName = "c1.enc" })
        queue.enqueue(call("c2"))
        queue.resetCopies("key remade")
        val (c1, c2) = UploadQueue(app).pending()
        assertEquals("copying", c1.status)
        assertNull(c1.encryptedName)
        assertEquals("key remade", c1.lastError)
        assertEquals("locating", c2.status)
    }
}

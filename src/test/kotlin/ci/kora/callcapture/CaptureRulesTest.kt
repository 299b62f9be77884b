package ci.kora.callcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CaptureRulesTest {
    @Test fun storedContactWinsWhileTaggedAndAlive() {
        assertEquals(7L, CaptureRules.ownContact(7, listOf(3, 7), setOf(3, 7)))
    }

    @Test fun otherwiseFirstTaggedAliveContact() {
        // Stored one deleted, stored one no longer tagged, nothing stored.
        assertEquals(3L, CaptureRules.ownContact(7, listOf(5, 3, 7), setOf(3)))
        assertEquals(3L, CaptureRules.ownContact(9, listOf(3), setOf(3, 9)))
        assertEquals(3L, CaptureRules.ownContact(-1, listOf(3), setOf(3)))
    }

    @Test fun noneWhenNoTaggedContactIsAlive() {
        assertNull(CaptureRules.ownContact(7, listOf(7), emptySet()))
    }
}

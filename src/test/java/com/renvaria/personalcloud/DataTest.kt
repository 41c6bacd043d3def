/*
 * Exercises LedgerDb and the Prefs failure registry directly on the Robolectric application. The
 * ledger test pins that an entry matches only when key, size and mtime all match and that marking
 * a key again replaces its entry; the registry test pins counting per key, newest-first listing,
 * clearing, and a failure log that survives a full clear.
 */
package com.renvaria.personalcloud

import com.renvaria.personalcloud.data.LedgerDb
import com.renvaria.personalcloud.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ledger's match rule and the Prefs failure registry. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ledgerMatchesKeySizeAndMtime() {
        val ledger = LedgerDb(app)
        // A hit needs all three values to match; a different size or mtime for the same key is a
        // miss.
        ledger.markUploaded("k", 10, 5)
        assertTrue(ledger.isUploaded("k", 10, 5))
        assertFalse(ledger.isUploaded("k", 11, 5))
        assertFalse(ledger.isUploaded("k", 10, 6))
        assertFalse(ledger.isUploaded("other", 10, 5))
        // Marking k again with a new size replaces its row instead of adding one, so the count
        // stays 1.
        ledger.markUploaded("k", 11, 5)
        assertTrue(ledger.isUploaded("k", 11, 5))
        assertEquals(1, ledger.count())
    }

    @Test
    fun failureRegistryCountsListsAndClears() {
        val prefs = Prefs(app)
        // recordFailure returns the new count for the key; a second record of b keeps the latest
        // name and error.
        assertEquals(1, prefs.recordFailure("a", "a.jpg", 1, null))
        assertEquals(1, prefs.recordFailure("b", "b.jpg", 2, "e1"))
        assertEquals(2, prefs.recordFailure("b", "b2.jpg", 3, "e2"))
        // The most recently recorded key lists first, and a null error reads back as an empty
        // string.
        assertEquals(listOf("b", "a"), prefs.failureList().map { it.getString("key") })
        assertEquals("b2.jpg", prefs.failureList()[0].getString("name"))
        assertEquals("", prefs.failureList()[1].getString("error"))
        prefs.clearFailure("b")
        assertEquals(0, prefs.failureCount("b"))
        assertEquals(1, prefs.failureCount("a"))
        prefs.appendFailureLog("a.jpg", 1, "a", "boom")
        // Clearing all failures empties the list but leaves the appended log line in the file.
        prefs.clearAllFailures()
        assertTrue(prefs.failureList().isEmpty())
        assertTrue(java.io.File(prefs.failureLogPath()).readText().endsWith("\ta.jpg\t1\ta\tboom\n"))
    }
}

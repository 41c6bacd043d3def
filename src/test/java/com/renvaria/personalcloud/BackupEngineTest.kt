/*
 * Runs BackupEngine directly, without WorkManager, against one NasStub that the whole class
 * shares, to pin down how the engine picks the target node and how it names and caps photo
 * uploads. Every round goes through run(), whose default options turn off contacts, photos and
 * folder, so a round uploads nothing but still settles prefs.nodeId, which nodeFor() reads back.
 * The photo test first seeds FakeProvider rows and the Prefs failure registry, then runs one round
 * and checks the server files, the returned counts and the failure log.
 */
package com.renvaria.personalcloud

import com.renvaria.personalcloud.backup.BackupEngine
import com.renvaria.personalcloud.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BackupEngine's rules: which node, names in a round, and the failure cap. */
@RunWith(RobolectricTestRunner::class)
class BackupEngineTest {
    companion object {
        lateinit var nas: NasStub
        /**
         * Started once for the class: the listing order of the nodes follows this list, and office
         * is marked offline, so node choice has to pass over it.
         */
        @BeforeClass @JvmStatic fun up() { nas = NasStub("office=offline", "work", "home") }
        @AfterClass @JvmStatic fun down() = nas.close()
    }

    private val prefs: Prefs = nas.loginPrefs()
    /**
     * All three sources are off, so a round with these options shows the node choice alone.
     */
    private val nothing = BackupEngine.Options(contacts = false, photos = false, folder = false)

    /**
     * Blocks the test thread on the engine's suspend run() and passes a progress callback that
     * ignores every report; the result is the summary the photo test reads uploaded and failed
     * from.
     */
    private fun run(options: BackupEngine.Options = nothing) =
        runBlocking { BackupEngine(RuntimeEnvironment.getApplication(), prefs).run(options) {} }

    /**
     * Sets the hand-picked node and the first-bound node, runs an empty round and returns what the
     * engine left in prefs.nodeId; an exception from the engine propagates to the caller.
     */
    private fun nodeFor(chosen: String, first: String): String {
        prefs.nodeId = chosen
        prefs.firstNodeId = first
        run()
        return prefs.nodeId
    }

    @Test
    fun choosesTheNode() {
        // With nothing set, offline office is skipped and work is the first online node; a
        // first-bound home beats that; a hand-picked work beats a first-bound home; a first-bound
        // id the stub does not list falls back like a blank one.
        assertEquals("work", nodeFor("", ""))          // first node that is online
        assertEquals("home", nodeFor("", "home"))      // the first-bound node
        assertEquals("work", nodeFor("work", "home"))  // picked by hand
        assertEquals("work", nodeFor("", "gone"))      // first-bound node no longer listed
        // Choosing home by hand with no first-bound node also records home as the first-bound
        // node.
        assertEquals("home", nodeFor("home", "").also { assertEquals("home", prefs.firstNodeId) })
        // A hand-picked id missing from the listing is an error rather than a fallback, and the
        // message names that id.
        val e = assertThrows(IllegalStateException::class.java) { nodeFor("nope", "home") }
        assertEquals("手动选择的节点不存在：nope", e.message)
    }

    @Test
    fun keepsOriginalNamesUnlessTakenAndStopsAtTheFailureCap() {
        // The taken time of each row decides its backup/photos/yyyy/MM folder: jan puts rows 1, 2
        // and 4 under 2024/01, feb puts row 3 under 2024/02.
        prefs.nodeId = "home"
        FakeProvider.register("media")
        fun photo(id: Long, name: String, taken: Long, bytes: ByteArray?) =
            FakeProvider.media("images", id, name, 1, id, taken, bytes)
        val jan = 1_705_300_000_000L
        val feb = 1_707_900_000_000L
        // Rows 1 and 2 collide on x.jpg in one month, so the second is stored as x_2.jpg; row 3
        // keeps x.jpg because its month differs; null bytes make row 5 unreadable.
        FakeProvider.rows["media/external/images/media"] = listOf(
            photo(1, "x.jpg", jan, "1".toByteArray()),
            photo(2, "x.jpg", jan, "2".toByteArray()),
            photo(3, "x.jpg", feb, "3".toByteArray()),
            photo(4, "capped.jpg", jan, "4".toByteArray()),
            photo(5, "broken.jpg", jan, null),
        )
        // Keys follow photo:id:size:mtime as these rows give them (size 1, mtime equal to id);
        // capped.jpg already has MAX_FAILS failures and must be skipped, while broken.jpg is one
        // short and gets one more try.
        repeat(BackupEngine.MAX_FAILS) { prefs.recordFailure("photo:4:1:4", "capped.jpg", 1, "earlier") }
        repeat(BackupEngine.MAX_FAILS - 1) { prefs.recordFailure("photo:5:1:5", "broken.jpg", 1, "earlier") }

        val s = run(BackupEngine.Options(contacts = false, photos = true, folder = false))
        assertEquals("1", nas.file("home", "backup/photos/2024/01/x.jpg").readText())
        assertEquals("2", nas.file("home", "backup/photos/2024/01/x_2.jpg").readText())
        assertEquals("3", nas.file("home", "backup/photos/2024/02/x.jpg").readText())
        assertFalse(nas.file("home", "backup/photos/2024/01/capped.jpg").exists())
        // Worked counts: 2024/01/x.jpg, 2024/01/x_2.jpg and 2024/02/x.jpg make 3 uploads; only
        // broken.jpg counts as failed, its count reaches MAX_FAILS, and the log gets a
        // tab-separated line with its name, size and key.
        assertEquals(3, s.uploaded)
        assertEquals(1, s.failed)
        assertEquals(BackupEngine.MAX_FAILS, prefs.failureCount("photo:5:1:5"))
        assertTrue(java.io.File(prefs.failureLogPath()).readText().contains("\tbroken.jpg\t1\tphoto:5:1:5\t"))
    }
}

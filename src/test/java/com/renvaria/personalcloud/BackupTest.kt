/*
 * Drives a whole backup from the home screen: a tap on btnBackup asks for permissions, the test
 * grants them all, and a unique WorkManager job named personal_cloud_backup is queued on the test
 * WorkManager. runWork() then marks that job's constraints met and waits until it has finished,
 * after which the test checks the files on the NasStub, the ledger, the failure registry and the
 * summary. Each test gets a fresh NasStub, fresh Prefs and the same two contact data rows.
 * tearDown releases any FakeProvider gate first, so a read the pause and stop test holds open
 * cannot leave a worker thread blocked.
 */
package com.renvaria.personalcloud

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.ContactsContract.CommonDataKinds
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.renvaria.personalcloud.data.LedgerDb
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.ui.HomeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The backup as the app runs it: HomeActivity -> BackupScheduler -> WorkManager -> BackupWorker -> BackupEngine. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var nas: NasStub
    private lateinit var prefs: Prefs

    @Before
    fun setUp() {
        // Has to come before anything touches WorkManager, so that getTestDriver below has a
        // driver to return.
        testWorkManager()
        nas = NasStub()
        prefs = nas.loginPrefs()
        // Registers fake providers for the media, contacts and documents authorities that the
        // backup reads.
        FakeProvider.register("media", "com.android.contacts", "docs")
        // Two data rows of one raw contact, a name and a phone; the comma in the name has to come
        // out escaped in the vCard.
        FakeProvider.rows["com.android.contacts/data"] = listOf(
            mapOf("raw_contact_id" to 1L, "mimetype" to CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "display_name" to "Li, Lei"),
            mapOf("raw_contact_id" to 1L, "mimetype" to CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "display_name" to "Li, Lei", "data1" to "+86 138"),
        )
    }

    @After
    fun tearDown() {
        // Counts the gate down before dropping it, so no reader stays blocked on it once the test
        // has ended; the stub is closed last.
        FakeProvider.gate?.countDown()
        FakeProvider.gate = null
        nas.close()
    }

    /** A gallery item: taken January 2024, id [id], modified at second 1700000000 + id. */
    private fun media(kind: String, id: Long, name: String, size: Long, bytes: ByteArray? = null) =
        FakeProvider.media(kind, id, name, size, 1_700_000_000L + id, 1_705_300_000_000L, bytes)

    /** Taps 一键备份 on the home screen and grants what it asks for. */
    private fun tapBackup(): HomeActivity {
        // setup() takes the activity through create, start and resume, so its buttons respond to
        // clicks.
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnBackup).performClick()
        // The tap leaves a permission request; the test answers it with PERMISSION_GRANTED for
        // every requested permission, and idle() lets the activity queue the job.
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        return a
    }

    /** The backup that is waiting or running, else the last one. */
    private fun work(): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork("personal_cloud_backup").get()
        .let { all -> all.firstOrNull { !it.state.isFinished } ?: all.last() }

    /**
     * The id is read first because work() may return a later job once this one has finished; the
     * job's constraints are met only through the test driver, so without that call it never
     * starts.
     */
    private fun runWork(): WorkInfo {
        val id = work().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitFor("backup round") { WorkManager.getInstance(app).getWorkInfoById(id).get()!!.state.isFinished }
        return WorkManager.getInstance(app).getWorkInfoById(id).get()!!
    }

    @Test
    fun backupNowSendsContactsPhotosAndFolderSkippingWhatIsThere() {
        // Mobile data is allowed, so no Wi-Fi dialog appears; videos are included but capped at 1
        // MB, so the 2 MB big.mp4 must be skipped as oversize.
        prefs.wifiOnly = false
        prefs.includeVideos = true
        prefs.maxVideoMb = 1
        prefs.backupFolder = true
        prefs.folderUri = "content://docs/tree/t"
        // One outcome per photo: a.jpg uploads, b.jpg matches the ledger entry for key
        // photo:2:3:1700000002 with size 3 and mtime 1700000002, c.jpg already exists on the
        // server, d.jpg has no bytes and fails.
        FakeProvider.rows["media/external/images/media"] = listOf(
            media("images", 1, "a.jpg", 3, "AAA".toByteArray()),
            media("images", 2, "b.jpg", 3, "BBB".toByteArray()),      // in the ledger
            media("images", 3, "c.jpg", 3, "CCC".toByteArray()),      // already on the server
            media("images", 4, "d.jpg", 3),                           // unreadable: fails, retried
        )
        FakeProvider.rows["media/external/video/media"] = listOf(media("video", 5, "big.mp4", 2L * 1024 * 1024))
        LedgerDb(app).markUploaded("photo:2:3:1700000002", 3, 1_700_000_002)
        // Taken after the seeded entry, so the later check counts only the entries this round
        // adds.
        val ledgered = LedgerDb(app).count()
        // The server copy holds different bytes, so the later check can tell that the backup left
        // it alone instead of overwriting it.
        nas.put("home", "backup/photos/2024/01/c.jpg", "ccc".toByteArray())
        // Tree rooted at t and named Pictures: n.txt, a .hidden file and a sub folder holding
        // deep.txt; the backup keeps the root name, recurses into sub and skips the dot entry.
        FakeProvider.doc("t", "Pictures", null, "n", "h", "s")
        FakeProvider.doc("n", "n.txt", "note".toByteArray())
        FakeProvider.doc("h", ".hidden", "x".toByteArray())
        FakeProvider.doc("s", "sub", null, "deep")
        FakeProvider.doc("deep", "deep.txt", "deep".toByteArray())

        val a = tapBackup()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork().state)

        // The contacts file is named after today's local date, so the test formats the date with
        // the same pattern.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // vCard lines end in CRLF, the comma in the name is escaped with a backslash, and the
        // phone is written as TYPE=CELL.
        assertTrue(nas.file("home", "backup/contacts/contacts-$day").readText().contains("FN:Li\\, Lei\r\nN:Li\\, Lei;;;;\r\nTEL;TYPE=CELL:+86 138"))
        assertEquals("AAA", nas.file("home", "backup/photos/2024/01/a.jpg").readText())
        assertFalse(nas.file("home", "backup/photos/2024/01/b.jpg").exists())
        assertEquals("ccc", nas.file("home", "backup/photos/2024/01/c.jpg").readText())
        assertFalse(nas.file("home", "backup/photos/2024/01/big.mp4").exists())
        assertEquals("note", nas.file("home", "backup/files/Pictures/n.txt").readText())
        assertEquals("deep", nas.file("home", "backup/files/Pictures/sub/deep.txt").readText())
        assertFalse(nas.file("home", "backup/files/Pictures/.hidden").exists())
        assertEquals(ledgered + 4, LedgerDb(app).count())
        val failures = prefs.failureList()
        // Only d.jpg is registered as failed; its count of 2 shows it was tried twice before the
        // job ended as SUCCEEDED.
        assertEquals(listOf("d.jpg"), failures.map { it.getString("name") })
        assertEquals(2, failures[0].getInt("count"))
        // The oversize video and the file already on the server are reported separately; the
        // message argument prints the whole summary when the check fails.
        assertTrue(prefs.lastSummary, prefs.lastSummary.contains("跳过超大文件 1") && prefs.lastSummary.contains("服务器已有 1"))
        // The home screen sets the same summary behind the prefix 完成： asynchronously, hence the
        // wait.
        waitFor("summary") { a.findViewById<TextView>(R.id.tvProgress).text.toString() == "完成：" + prefs.lastSummary }
    }

    @Test
    fun wifiOnlyDialogContinuesOnMobileData() {
        // Photos are off, so the round sends only contacts and leaves one file under
        // backup/contacts.
        prefs.backupPhotos = false
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with no transport make the active network look like something other than
        // Wi-Fi, so the tap shows the Wi-Fi-only dialog instead of queuing at once.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        tapBackup()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("用移动数据继续", d.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // Pressing 用移动数据继续 queues the job; idle() lets that happen before runWork() looks the job
        // up.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork().state)
        assertTrue(nas.file("home", "backup/contacts").list()!!.isNotEmpty())
    }

    @Test
    fun runningBackupShowsProgressAndPausesOrStops() {
        // Contacts are off, so each round holds exactly one photo and the progress reads 0/1.
        prefs.wifiOnly = false
        prefs.backupContacts = false
        // Runs a round held open by the gate and presses a control while it runs; counting the
        // gate down afterwards lets the file already being read finish while the job is cancelled.
        fun runThenPress(id: Long, button: Int, shown: String) {
            // A new id on each call gives a new ledger key, so the second round is not skipped as
            // already done by the first.
            FakeProvider.rows["media/external/images/media"] = listOf(media("images", id, "p$id.jpg", 3, "PPP".toByteArray()))
            FakeProvider.gate = CountDownLatch(1)
            val a = tapBackup()
            val running = work()
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(running.id)
            val progress = a.findViewById<TextView>(R.id.tvProgress)
            // While the file is read, the progress text ends with done/total and the current file
            // name.
            waitFor("progress") { progress.text.endsWith("0/1 · p$id.jpg") }
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rowBackupControls).visibility)
            // Keep-screen-on is set only while a round runs; the later wait checks that it is
            // cleared again after cancellation.
            assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)

            a.findViewById<View>(button).performClick()
            // The label changes at once on the press, before the job has actually stopped.
            assertTrue(progress.text.toString(), progress.text.startsWith(shown))
            FakeProvider.gate!!.countDown()
            // Pause and stop both end the WorkManager job as CANCELLED.
            waitFor("cancel") { WorkManager.getInstance(app).getWorkInfoById(running.id).get()!!.state == WorkInfo.State.CANCELLED }
            assertEquals(View.GONE, a.findViewById<View>(R.id.rowBackupControls).visibility)
            waitFor("screen let sleep") { a.window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0 }
            // The file already under way still completes before the round stops.
            waitFor("file under way") { LedgerDb(app).isUploaded("photo:$id:3:${1_700_000_000 + id}", 3, 1_700_000_000 + id) }
        }
        runThenPress(7, R.id.btnBackupPause, "已暂停")
        runThenPress(8, R.id.btnBackupStop, "已终止")
    }
}

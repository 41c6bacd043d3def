/*
 * Drives FilesActivity against one NasStub shared by the class, with nodes home, work and an
 * offline office, and with Prefs logged in and pointed at home. files() builds the activity and
 * waits until tvStatus ends with the current node id, which the tests treat as the first listing
 * having loaded; the extension helpers then read names from the list adapter and fire its click
 * and long-click listeners by name, while dialog() and press() operate the latest AlertDialog.
 * Each test uses its own names, b10 to b19, on the shared stub so that files from other tests do
 * not change its assertions. Loading and transfers run off the main thread, so each check after an
 * action waits through waitFor.
 */
package com.renvaria.personalcloud

import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.net.FsEntry
import com.renvaria.personalcloud.ui.FilesActivity
import com.renvaria.personalcloud.ui.LoginActivity
import com.renvaria.personalcloud.ui.OfficePreviewActivity
import com.renvaria.personalcloud.ui.PlayerActivity
import com.renvaria.personalcloud.ui.ThumbCache
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FilesActivityTest {
    companion object {
        lateinit var nas: NasStub
        @BeforeClass @JvmStatic fun up() { nas = NasStub("home", "work", "office=offline") }
        @AfterClass @JvmStatic fun down() = nas.close()

        /**
         * A real 40×30 PNG written with ImageIO, so thumbnails and the image preview have a bitmap
         * to decode.
         */
        fun png(): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }

    /**
     * Every test instance starts on node home, whatever an earlier test chose.
     */
    private val prefs: Prefs = nas.loginPrefs().apply { nodeId = "home" }

    private fun files(): FilesActivity = Robolectric.buildActivity(FilesActivity::class.java).setup().get().also { a ->
        waitFor("listing") { a.text(R.id.tvStatus).endsWith(prefs.nodeId) }
    }

    private val FilesActivity.list get() = findViewById<ListView>(R.id.listFiles)
    private fun FilesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun FilesActivity.names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FsEntry).name }
    /**
     * Passes a null view and id 0, so the listeners must work from the position alone.
     */
    private fun FilesActivity.open(name: String) = names().indexOf(name).let { list.onItemClickListener!!.onItemClick(list, null, it, 0) }
    private fun FilesActivity.longPress(name: String) = names().indexOf(name).let { list.onItemLongClickListener!!.onItemLongClick(list, null, it, 0) }
    /**
     * Downloads land in the app's external Downloads folder and are checked there by name.
     */
    private fun FilesActivity.downloaded(name: String) = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * idle() after the click lets the button handler and any work it posts run before the next
     * check.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

    @Test
    fun browsesIntoFoldersUpBackRefreshAndLoadsThumbnails() {
        nas.put("home", "b10/pic.png", png())
        nas.put("home", "b10/sub/x.txt", "x".toByteArray())
        val a = files()
        a.open("b10")
        waitFor("b10") { a.text(R.id.tvPath) == "/b10" }
        // Folders list before files, so sub comes before pic.png.
        assertEquals(listOf("sub", "pic.png"), a.names())
        // Binding row 1, pic.png, starts its thumbnail load; the cache key starts with the entry's
        // path followed by |.
        a.list.adapter.getView(1, null, a.list)
        fun thumb() = ThumbCache.memory.snapshot().entries.firstOrNull { it.key.startsWith("/b10/pic.png|") }?.value
        waitFor("thumbnail") { thumb() != null }
        val fromServer = thumb()!!
        // After eviction a new adapter gets a thumbnail URL that serves nothing, so the thumbnail
        // can only come back from the copy the first load stored on disk; equal dimensions show it
        // is the same image.
        ThumbCache.memory.evictAll()
        com.renvaria.personalcloud.ui.FileListAdapter(a, a.names().map { a.list.adapter.getItem(a.names().indexOf(it)) as FsEntry }) { "http://127.0.0.1:9/none" }
            .getView(1, null, a.list)
        waitFor("thumbnail from disk") { thumb() != null }
        assertEquals(fromServer.width to fromServer.height, thumb()!!.width to thumb()!!.height)

        a.open("sub")
        waitFor("sub") { a.text(R.id.tvPath) == "/b10/sub" && a.names() == listOf("x.txt") }
        // btnUp and the back key each go one level up; back from /b10 reaches the root.
        a.findViewById<View>(R.id.btnUp).performClick()
        waitFor("up") { a.text(R.id.tvPath) == "/b10" }
        @Suppress("DEPRECATION") a.onBackPressed()
        waitFor("back") { a.text(R.id.tvPath) == "/" }
        // A file put on the server behind the app's back appears only once btnRefresh lists again.
        nas.put("home", "b10new.txt", "n".toByteArray())
        a.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor("refresh") { "b10new.txt" in a.names() }
    }

    @Test
    fun switchesNode() {
        nas.put("work", "onlywork.txt", "w".toByteArray())
        val a = files()
        // The node picker lists nodes in the stub's order, so item 1 is work; picking it lists
        // that node and stores it as prefs.nodeId.
        a.findViewById<View>(R.id.btnNode).performClick()
        shadowOf(dialog()).clickOnItem(1)
        waitFor("work listing") { a.names() == listOf("onlywork.txt") }
        assertEquals("work", prefs.nodeId)
    }

    @Test
    fun uploadsPickedFilesOverLanWithPauseResumeAndStop() {
        FakeProvider.register("docs")
        val fresh = FakeProvider.doc("u1", "b12new.txt", "hello".toByteArray())
        val known = FakeProvider.doc("u2", "b12old.txt", "fresh".toByteArray())
        // b12old.txt already exists with other content, and the upload must replace it.
        nas.put("home", "b12old.txt", "stale!".toByteArray())
        val a = files()
        // Plays the system picker: the activity starts a picker for a result and the test returns
        // all uris as ClipData items.
        fun pick(vararg uris: Uri) {
            a.findViewById<View>(R.id.btnUpload).performClick()
            val req = shadowOf(a).nextStartedActivityForResult
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, android.content.Intent().apply { clipData = clip })
        }
        pick(fresh, known)
        // Pausing right after the pick holds the batch; the loop lets the main looper run for
        // about 300 ms, and the new file must still be missing after it.
        a.findViewById<View>(R.id.btnUploadPause).performClick()
        repeat(30) { waitFor { true }; Thread.sleep(10) }
        assertFalse(nas.file("home", "b12new.txt").exists())
        // The same button resumes; btnUpload is enabled again only once the batch has finished.
        a.findViewById<View>(R.id.btnUploadPause).performClick()
        waitFor("upload") { a.findViewById<View>(R.id.btnUpload).isEnabled && "b12new.txt" in a.names() }
        assertEquals("hello", nas.file("home", "b12new.txt").readText())
        assertEquals("fresh", nas.file("home", "b12old.txt").readText())

        nas.file("home", "b12new.txt").delete()
        pick(fresh)
        // Stop drops the queued file, enables btnUpload again and leaves nothing on the server.
        a.findViewById<View>(R.id.btnUploadStop).performClick()
        waitFor("stop") { a.findViewById<View>(R.id.btnUpload).isEnabled }
        assertFalse(nas.file("home", "b12new.txt").exists())

        // A stop, then a pause, while a file goes over the LAN: neither sends it through the server,
        // and the next pick resumes from the tus offset. Reads past `readable` wait for the test.
        val mb = 1 shl 20
        // 17 MB of patterned bytes; the stream below blocks reads past readable, so the test
        // decides how much has been read when it presses a button.
        val big = ByteArray(17 * mb) { it.toByte() }
        val held = FakeProvider.doc("u3", "big.bin", big)
        val readable = AtomicInteger(4 * mb)
        shadowOf(a.contentResolver).registerInputStreamSupplier(held) {
            object : ByteArrayInputStream(big) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // Waits while unread bytes remain but none are released, and a read never
                    // returns bytes past readable.
                    while (pos < count && pos >= readable.get()) Thread.sleep(5)
                    return super.read(b, off, minOf(len, readable.get() - pos))
                }
            }
        }
        val seen = mutableListOf<String>()
        // Every status text is recorded, because the stop and pause messages may be replaced
        // before the wait ends.
        a.findViewById<TextView>(R.id.tvStatus).doAfterTextChanged { seen += it.toString() }
        // Picks big.bin, waits until the server's .tus folder holds exactly written bytes, presses
        // the control, then releases 4 MB so the blocked read returns and the upload sees the
        // press; the file must not reach the node's tree, and another 4 MB is released for the
        // next step.
        fun interrupt(button: Int, written: Int, shown: String) {
            pick(held)
            waitFor("PATCH written") { File(nas.data, ".tus").listFiles().orEmpty().sumOf { it.length() } == written.toLong() }
            a.findViewById<View>(button).performClick()
            readable.addAndGet(4 * mb)
            waitFor(shown) { a.findViewById<View>(R.id.btnUpload).isEnabled }
            assertTrue(seen.toString(), seen.any { it.startsWith(shown) })
            assertFalse(nas.file("home", "big.bin").exists())
            readable.addAndGet(4 * mb)
        }
        // Worked offsets: stop comes at 4 MB written and leaves 12 MB readable; the pause step
        // expects 12 MB in .tus, so the upload continued from the stopped offset; after the pause
        // 20 MB are readable, enough for the final pick to finish all 17 MB.
        interrupt(R.id.btnUploadStop, 4 * mb, "已终止上传：")
        interrupt(R.id.btnUploadPause, 12 * mb, "已暂停上传：")
        pick(held)
        waitFor("resumed upload") { a.findViewById<View>(R.id.btnUpload).isEnabled && "big.bin" in a.names() }
        // Byte-for-byte equality shows the pieces sent across the stop and the pause were joined
        // at the right offsets.
        assertTrue(big.contentEquals(nas.file("home", "big.bin").readBytes()))
    }

    @Test
    fun makesFolderButNotFromBlankName() {
        val a = files()
        a.findViewById<View>(R.id.btnMkdir).performClick()
        (shadowOf(dialog()).view as EditText).setText("  ")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        // Taken after the blank attempt, so the final equality also shows the name made of spaces
        // created nothing.
        val before = nas.file("home", "").list()!!.toSet()
        a.findViewById<View>(R.id.btnMkdir).performClick()
        (shadowOf(dialog()).view as EditText).setText("b13 新")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("mkdir") { "b13 新" in a.names() }
        // Exactly one new entry, with its space and non-ASCII characters kept.
        assertEquals(before + "b13 新", nas.file("home", "").list()!!.toSet())
        assertTrue(nas.file("home", "b13 新").isDirectory)
    }

    @Test
    fun deletesFolderByLongPressAndFileFromItsInfo() {
        nas.put("home", "b14dir/x.txt", "x".toByteArray())
        nas.put("home", "b14.bin", "x".toByteArray())
        val a = files()
        // A folder's long-press menu offers zip download, delete and close; item 1 is delete,
        // which then asks for confirmation.
        a.longPress("b14dir")
        assertEquals(listOf("下载压缩包", "删除", "关闭"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(1)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("folder deleted") { "b14dir" !in a.names() }
        assertFalse(nas.file("home", "b14dir").exists())

        // Opening a file with no preview shows its info dialog, whose neutral button is delete,
        // followed by the same confirmation.
        a.open("b14.bin")
        dialog().press(DialogInterface.BUTTON_NEUTRAL)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("file deleted") { "b14.bin" !in a.names() }
        assertFalse(nas.file("home", "b14.bin").exists())
    }

    @Test
    fun downloadsFileAndFolderAsZip() {
        nas.put("home", "b15.txt", "dl".toByteArray())
        nas.put("home", "b15dir/in/a.txt", "a".toByteArray())
        val a = files()
        // Item 0 of the menu downloads; the wait also needs the download controls hidden again, so
        // the transfer has ended.
        a.longPress("b15.txt")
        shadowOf(dialog()).clickOnItem(0)
        waitFor("download") { a.downloaded("b15.txt").exists() && a.findViewById<View>(R.id.rowDownloadControls).visibility == View.GONE }
        assertEquals("dl", a.downloaded("b15.txt").readText())
        // The status reports the size in MB with one decimal, so two bytes show as 0.0 MB.
        assertTrue(a.text(R.id.tvStatus).endsWith("0.0 MB"))
        a.longPress("b15dir")
        shadowOf(dialog()).clickOnItem(0)
        waitFor("zip") { a.downloaded("b15dir.zip").exists() && a.findViewById<View>(R.id.rowDownloadControls).visibility == View.GONE }
        // A folder downloads as name.zip with entry paths relative to that folder.
        assertEquals(listOf("in/a.txt"), ZipFile(a.downloaded("b15dir.zip")).use { z -> z.entries().toList().map { it.name } })
    }

    @Test
    fun previewsImageAndDownloadsFromIt() {
        nas.put("home", "b16.png", png())
        val a = files()
        a.open("b16.png")
        // The image preview dialog appears once the bitmap has been fetched, so the wait keys on
        // its title.
        waitFor("preview") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "b16.png" } == true }
        assertTrue((shadowOf(dialog()).view as ImageView).drawable != null)
        // The preview's neutral button downloads the whole file; matching lengths mean it has
        // finished.
        dialog().press(DialogInterface.BUTTON_NEUTRAL)
        waitFor("download") { a.downloaded("b16.png").length() == nas.file("home", "b16.png").length() }
    }

    @Test
    fun playsAudioFromLanRawUrl() {
        nas.put("home", "b17 song.mp3", "ID3".toByteArray())
        val a = files()
        // A private field read by reflection; once it is set the LAN probe has finished, and the
        // raw URL checked below is built from it.
        val lanBase = FilesActivity::class.java.getDeclaredField("thumbLanBase").apply { isAccessible = true }
        waitFor("LAN probe") { lanBase.get(a) != null }
        a.open("b17 song.mp3")
        waitFor("player") { shadowOf(a).peekNextStartedActivity() != null }
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        val url = play.getStringExtra("url")!!
        // A direct /api/raw URL on the server with the space encoded as %20 and an auth query;
        // fetching it returns the file's bytes.
        assertTrue(url, Regex("""http://127\.0\.0\.1:\d+/api/raw/b17%20song\.mp3\?auth=.+""").matches(url))
        assertEquals("ID3", URL(url).readText())
        // The audio flag is what makes PlayerActivity show the audio hint checked below.
        assertTrue(play.getBooleanExtra("audio", false))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        assertEquals("b17 song.mp3", player.findViewById<TextView>(R.id.tvPlayerTitle).text.toString())
        assertEquals("正在播放音频…", player.findViewById<TextView>(R.id.tvPlayerHint).text.toString())
    }

    @Test
    fun previewsOfficeDocumentInWebView() {
        // A minimal docx, a zip holding only word/document.xml, which the server's preview still
        // renders to text.
        nas.put("home", "b18.docx", ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(java.util.zip.ZipEntry("word/document.xml"))
                z.write("<w:document><w:body><w:p><w:r><w:t>Hello docx</w:t></w:r></w:p></w:body></w:document>".toByteArray())
            }
        }.toByteArray())
        val a = files()
        a.open("b18.docx")
        val open = shadowOf(a).nextStartedActivity
        assertEquals(OfficePreviewActivity::class.java.name, open.component!!.className)
        // Extras are the node, the absolute path and the display name.
        assertEquals(listOf("home", "/b18.docx", "b18.docx"), listOf("node", "path", "name").map { open.getStringExtra(it) })
        val doc = Robolectric.buildActivity(OfficePreviewActivity::class.java, open).setup().get()
        assertEquals("b18.docx", doc.findViewById<TextView>(R.id.tvDocTitle).text.toString())
        val url = shadowOf(doc.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        // The path is URL-encoded, so / becomes %2F, and the token travels as a query parameter.
        assertEquals("${nas.url}/api/fs/preview?node=home&path=%2Fb18.docx&token=${Uri.encode(prefs.token)}", url)
        // Fetching the same URL outside the WebView returns a page with the document's text.
        assertTrue(URL(url).readText().contains("Hello docx"))
        doc.findViewById<View>(R.id.btnDocClose).performClick()
        assertTrue(doc.isFinishing)
    }

    @Test
    fun showsFileInfoWithDownload() {
        nas.put("home", "b19.bin", "xyz".toByteArray())
        val a = files()
        a.open("b19.bin")
        val d = dialog()
        assertEquals("b19.bin", shadowOf(d).title)
        // The info message starts with the formatted size (3 bytes print as 3.0 B) and ends with
        // the full path; the positive button downloads.
        assertTrue(shadowOf(d).message.toString().let { it.startsWith("3.0 B") && it.endsWith("/b19.bin") })
        assertEquals("删除", d.getButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
        d.press(DialogInterface.BUTTON_POSITIVE)
        waitFor("download") { a.downloaded("b19.bin").length() == 3L }
    }

    @Test
    fun lostSessionGoesBackToLogin() {
        // With a token the stub rejects, the activity must clear the login, start LoginActivity
        // and finish.
        prefs.token = "expired"
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        waitFor("login") { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(prefs.isLoggedIn)
    }
}

/*
 * Shared test helpers: the stand-in server from stubs/ started as a process on free loopback
 * ports, a main-looper wait, and the content providers that the backup reads from.
 */
package com.renvaria.personalcloud

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvaria.personalcloud.data.Prefs
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val USER = "alice"
const val PASSWORD = "s3cret"

/** The stand-in NAS server: cloud API and LAN API, files under [data]/NODE. */
class NasStub(vararg nodes: String) : Closeable {
    val data: File = Files.createTempDirectory("nas").toFile()
    private val cloudPort = freePort()
    val url = "http://127.0.0.1:$cloudPort"
    private val process: Process

    init {
        allowHttpPatch()
        val cmd = mutableListOf(
            System.getProperty("java.home") + "/bin/java", "stubs/NasServer.java",
            "--cloud-port", "$cloudPort", "--lan-port", "${freePort()}", "--data", data.path,
            "--user", USER, "--password", PASSWORD, "--app-version", "1.5.0", "--app-version-code", "24",
            "--app-url", "/download/pc.apk", "--app-notes", "修复若干问题",
        )
        for (n in nodes.ifEmpty { arrayOf("home") }) cmd += listOf("--node", n)
        File("target").mkdirs()
        process = ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/nas-stub.log"))).start()
        val until = System.nanoTime() + 60_000_000_000L
        while (runCatching { (URL("$url/api/app/version").openConnection() as HttpURLConnection).responseCode }.isFailure) {
            check(process.isAlive && System.nanoTime() < until) { "stand-in server did not start" }
            Thread.sleep(100)
        }
    }

    fun file(node: String, path: String) = File(data, "$node/$path")

    fun put(node: String, path: String, bytes: ByteArray): File =
        file(node, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Logs the app in against this server through Prefs, as LoginActivity leaves it. */
    fun loginPrefs(): Prefs = Prefs(RuntimeEnvironment.getApplication()).also {
        val (token, _) = com.renvaria.personalcloud.net.NasApi(url).login(USER, PASSWORD)
        it.serverUrl = url
        it.username = USER
        it.token = token
    }

    override fun close() {
        process.destroy()
        data.deleteRecursively()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }
}

/**
 * Android's HttpURLConnection sends PATCH (the tus uploads use it); the host JVM's refuses it.
 * This lets the JVM send it too, as the phone would.
 */
fun allowHttpPatch() {
    val f = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST") val methods = f.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

/** Runs the main looper until [done] holds (coroutines and IO threads included), for up to 20 s. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    val until = System.nanoTime() + 20_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.nanoTime() < until) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The texts (or hints) of the visible text views under [v], in layout order. */
fun screenText(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { screenText(v.getChildAt(it)) }
    v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotBlank() }
    else -> emptyList()
}

/**
 * A content provider whose rows and files the tests set, by authority and path: it stands for the
 * contacts and media providers and for a document tree ("docs", tree "t").
 */
class FakeProvider : ContentProvider() {
    companion object {
        val rows = mutableMapOf<String, List<Map<String, Any?>>>()
        val files = mutableMapOf<String, File>()
        /** When set, opening a file waits for it, so a backup can be caught while it runs. */
        @Volatile var gate: CountDownLatch? = null

        fun key(uri: Uri) = uri.authority + uri.path

        /** Sets the provider up for a test under [authorities], with no rows or files yet. */
        fun register(vararg authorities: String) {
            rows.clear()
            files.clear()
            authorities.forEach { org.robolectric.Robolectric.setupContentProvider(FakeProvider::class.java, it) }
        }

        /** A gallery row of [kind] ("images" or "video"), with a file to read when [bytes] is given. */
        fun media(kind: String, id: Long, name: String, size: Long, modified: Long, taken: Long, bytes: ByteArray? = null): Map<String, Any?> {
            if (bytes != null) files["media/external/$kind/media/$id"] =
                File.createTempFile("media", name).apply { writeBytes(bytes); deleteOnExit() }
            return mapOf(
                MediaColumns._ID to id, MediaColumns.DISPLAY_NAME to name, MediaColumns.SIZE to size,
                MediaColumns.DATE_MODIFIED to modified, MediaColumns.DATE_TAKEN to taken, MediaColumns.MIME_TYPE to "image/jpeg",
            )
        }

        /** A document of tree t: a file with [bytes], or a folder with [children] (document ids). */
        fun doc(id: String, name: String, bytes: ByteArray? = null, vararg children: String): Uri {
            val uri = Uri.parse("content://docs/tree/t/document/$id")
            rows[key(uri)] = listOf(mapOf(
                Document.COLUMN_DOCUMENT_ID to id, Document.COLUMN_DISPLAY_NAME to name,
                Document.COLUMN_MIME_TYPE to if (bytes == null) Document.MIME_TYPE_DIR else "application/octet-stream",
                Document.COLUMN_SIZE to (bytes?.size ?: 0), Document.COLUMN_LAST_MODIFIED to 1_700_000_000_000L,
            ))
            if (bytes == null) rows[key(uri) + "/children"] = children.map { mapOf(Document.COLUMN_DOCUMENT_ID to it) }
            else files[key(uri)] = File.createTempFile("doc", ".bin").apply { writeBytes(bytes); deleteOnExit() }
            return uri
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, sel: String?, args: Array<out String>?, order: String?): Cursor {
        val list = rows[key(uri)].orEmpty()
        val cols = projection ?: list.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(cols).apply { list.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        gate?.await()
        val f = files[key(uri)] ?: throw FileNotFoundException("no file for $uri")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 0
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** WorkManager as the tests run it: synchronous, with constraints met on request (TestDriver). */
fun testWorkManager() = androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(
    RuntimeEnvironment.getApplication(),
    androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build(),
)

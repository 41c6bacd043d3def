/*
 * Browses one storage node's folder tree through NasApi: it lists a path, opens folders, previews
 * or plays files, and downloads, deletes, creates folders and uploads picked documents. The
 * current nodeId and path are shared state that every list, mkdir, remove and URL builder reads,
 * and load() repaints the list, path bar and status after each change. A per-node LAN probe
 * (lanInfo) caches a local base URL and short token, so thumbnails, image previews and playback go
 * direct and fall back to server URLs when no LAN route answers. Downloads run on a plain Thread
 * and uploads in a coroutine, and both poll volatile pause/stop flags between chunks or files.
 * Auth failures from the network calls go through handleAuthLoss, which logs out and returns to
 * the login screen.
 */
package com.renvaria.personalcloud.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.databinding.ActivityFilesBinding
import com.renvaria.personalcloud.net.ApiException
import com.renvaria.personalcloud.net.AuthException
import com.renvaria.personalcloud.net.FsEntry
import com.renvaria.personalcloud.net.FsListing
import com.renvaria.personalcloud.net.NasApi
import com.renvaria.personalcloud.net.NasNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** 文件管理器：列目录、上传、建夹、删除、预览；多节点切换。 */
class FilesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFilesBinding
    /**
     * Lazy, so Prefs is built on first use after the activity is attached rather than during
     * construction.
     */
    private val prefs by lazy { Prefs(this) }

    // 当前浏览的节点（默认取自登录时保存的 nodeId；切换后随列表一起变化）
    internal var nodeId: String = ""
    /**
     * Empty until resolveNodeThenLoad succeeds; chooseNode and updateNodeBar treat an empty list
     * as "not loaded yet".
     */
    private var nodes: List<NasNode> = emptyList()
    /**
     * Keyed by node id. Written after each successful load and just before switching nodes, and
     * read when a node is picked again so it reopens where it was left, otherwise at "/".
     */
    private val pathByNode = mutableMapOf<String, String>()   // 各节点记住上次路径
    internal var path = "/"

    /**
     * The same list instance is handed to the adapter, so load() refills it in place and then
     * notifies instead of replacing it.
     */
    private val items = mutableListOf<FsEntry>()
    private lateinit var adapter: FileListAdapter

    // 上传控制：暂停 / 终止
    @Volatile private var uploadPaused = false
    /**
     * Set from the stop button on the main thread and read both by the upload loop and by the tus
     * continue callback on an IO thread, hence volatile.
     */
    @Volatile private var uploadStopped = false

    // 局域网探测结果缓存（按节点；换节点后重探）
    private var lanProbed = false
    /**
     * lanBaseCache and lanTokenCache only mean something once lanProbed is true; both null after a
     * probe means "no LAN route" until the node changes.
     */
    private var lanBaseCache: String? = null
    private var lanTokenCache: String? = null

    // 局域网缩略图：探到同节点后，缩略图改走本地，用与预览同一套轻令牌
    @Volatile private var lanProbeStarted = false            // 异步探测只发起一次，失败也不再重试
    /**
     * Read by thumbUrl during adapter binds. The LAN thumbnail route is used only when both this
     * and thumbLanToken are non-null.
     */
    @Volatile private var thumbLanBase: String? = null
    @Volatile private var thumbLanToken: String? = null

    /**
     * Server URL, token and TLS flag are captured on first use; later Prefs changes do not reach
     * this instance.
     */
    internal val api by lazy { NasApi(prefs.serverUrl, prefs.token, prefs.allowInsecureTls) }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. A cancelled picker yields an empty list, which is ignored.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) uploadAll(uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)   // 根页面无返回

        // 初始节点：登录/默认指定的节点
        nodeId = prefs.nodeId.ifBlank { prefs.firstNodeId }
        // thumbUrl is passed as a lambda, so each bind reads the current LAN fields; that is why
        // probeThumbLan only needs a notify to switch sources.
        adapter = FileListAdapter(this, items) { thumbUrl(it) }
        binding.listFiles.adapter = adapter

        binding.btnUp.setOnClickListener { goUp() }
        binding.btnRefresh.setOnClickListener { load() }
        binding.btnNode.setOnClickListener { chooseNode() }
        binding.btnUpload.setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        binding.btnMkdir.setOnClickListener { askMkdir() }
        binding.btnUploadPause.setOnClickListener {
            // While set, the upload loop waits in delay(200) steps and the tus continue callback
            // returns false, so the transfer in progress halts.
            uploadPaused = !uploadPaused
            binding.btnUploadPause.text = if (uploadPaused) "" else ""
            status(if (uploadPaused) "已暂停上传（点「继续」恢复，断点续传不丢进度）" else "")
        }
        binding.btnUploadStop.setOnClickListener {
            uploadStopped = true
            uploadPaused = false    // 若暂停中，让循环往前走一步以检测终止
            status("正在终止上传…")
        }
        // 下载控制：暂停 / 终止
        binding.btnDownloadPause.setOnClickListener {
            // While set, the download thread sleeps in 150 ms steps before each read.
            dlPaused = !dlPaused
            binding.btnDownloadPause.text = if (dlPaused) "" else ""
            status(if (dlPaused) "" else "")
        }
        binding.btnDownloadStop.setOnClickListener {
            // Non-silent stop also hides the progress bar and control row.
            stopDownload()
            status("")
        }
        // 长按 = 操作菜单
        binding.listFiles.setOnItemLongClickListener { _, _, pos, _ ->
            val entry = items.getOrNull(pos) ?: return@setOnItemLongClickListener false
            showEntryActions(entry)
            // Returning true consumes the long press so the item click listener is not also fired.
            true
        }
        binding.listFiles.setOnItemClickListener { _, _, pos, _ ->
            val entry = items.getOrNull(pos) ?: return@setOnItemClickListener
            // path is changed before load(), which reads it for the IO call.
            if (entry.isDir) { path = entry.path; load() } else previewEntry(entry)
        }

        // Goes through node resolution rather than load() so the initial nodeId is checked against
        // the server list first.
        resolveNodeThenLoad()
    }

    /** 拉节点列表 -> 校正当前节点 -> 加载目录 */
    private fun resolveNodeThenLoad() {
        // The coroutine runs on lifecycleScope, so it is cancelled with the activity; the network
        // call runs on IO and the UI updates run back on the main thread.
        lifecycleScope.launch {
            try {
                nodes = withContext(Dispatchers.IO) { api.nodes() }
                // With no nodes the bar is cleared and no listing is attempted.
                if (nodes.isEmpty()) { status("账号下没有可用节点"); updateNodeBar(); return@launch }
                // Fallback order is firstNodeId if listed, else the first reachable non-offline
                // node, else the first node. Example: nodes [a offline, b online], nodeId "x" and
                // firstNodeId "z" gives b.
                if (nodes.none { it.id == nodeId }) {
                    // 当前节点无效：优先登录/默认指定的节点，否则首个在线节点，否则首个
                    nodeId = prefs.firstNodeId.takeIf { f -> nodes.any { it.id == f } }
                        ?: nodes.firstOrNull { it.reachable && it.status != "offline" }?.id
                                ?: nodes.first().id
                }
                updateNodeBar()
                load()
            } catch (e: Exception) {
                // Auth errors redirect to login; any other error is only shown in the status line.
                if (!handleAuthLoss(e)) status("" + e.message)
            }
        }
    }

    /**
     * Builds the node button and info line from nodeId and the matching node. A nodeId missing
     * from the list is labelled like an offline node.
     */
    private fun updateNodeBar() {
        if (nodes.isEmpty()) { binding.btnNode.text = ""; binding.tvNodeInfo.text = ""; return }
        binding.btnNode.text = "" + nodeId + ""
        val n = nodes.firstOrNull { it.id == nodeId }
        // Unreachable or offline is checked first, so an unreachable node reporting "online" still
        // shows as down; unknown statuses are shown raw.
        val state = when {
            n == null || !n.reachable || n.status == "offline" -> ""
            n.status == "online" -> ""
            else -> "" + n.status
        }
        // The node count is shown only when there is more than one node.
        val multi = if (nodes.size > 1) "" + nodes.size + "" else "（点击查看）"
        binding.tvNodeInfo.text = state + multi
    }

    /** 选择当前浏览的节点。 */
    private fun chooseNode() {
        // If the list hasn't loaded, it fetches again instead of opening an empty dialog.
        if (nodes.isEmpty()) { status("节点列表加载中…"); resolveNodeThenLoad(); return }
        // 切走前记住当前路径
        pathByNode[nodeId] = path
        // Labels are built in the same order as nodes, so the dialog's `which` index points
        // straight into nodes.
        val labels = nodes.map {
            val st = if (!it.reachable || it.status == "offline") "" else if (it.status == "online") "" else it.status
            "${it.id}    $st"
        }.toTypedArray()
        // indexOfFirst gives -1 when nodeId isn't listed, and the single-choice dialog then opens
        // with nothing checked.
        val current = nodes.indexOfFirst { it.id == nodeId }
        AlertDialog.Builder(this)
            .setTitle("")
            .setSingleChoiceItems(labels, current) { dialog, which ->
                val n = nodes[which]
                // Picking the node already shown only dismisses the dialog.
                if (n.id != nodeId) {
                    nodeId = n.id
                    // Persisted so the next launch opens on this node.
                    prefs.nodeId = n.id
                    path = pathByNode[nodeId] ?: "/"
                    lanProbed = false; lanBaseCache = null; lanTokenCache = null; lanProbeStarted = false  // 换节点后重新试探局域网
                    thumbLanBase = null; thumbLanToken = null      // 局域网缩略图也按节点重探
                    updateNodeBar()
                    load()
                }
                dialog.dismiss()
            }
            .setNegativeButton("", null)
            .show()
    }

    // ----- 列目录 -----
    internal fun load() {
        // Clears the status line before the request.
        status("")
        lifecycleScope.launch {
            try {
                // The listing is fetched on IO, and items is swapped on the main thread right
                // before notifying, so the adapter never reads a half-filled list.
                val listing: FsListing = withContext(Dispatchers.IO) { api.list(nodeId, path) }
                items.clear(); items.addAll(listing.items)
                adapter.notifyDataSetChanged()
                binding.tvPath.text = path
                // Up is disabled at the root "/".
                binding.btnUp.isEnabled = path != "/"
                updateNodeBar()
                // Free space appears only when the server reports a positive value.
                val freeStr = if (listing.free > 0) "" + formatSize(listing.free) else ""
                val dirs = items.count { it.isDir }
                val files = items.count { !it.isDir }
                status("" + dirs + "" + files + "" + freeStr + "" + nodeId + "")
                pathByNode[nodeId] = path           // 记住当前路径
                probeThumbLan()                     // 探到同节点局域网就让缩略图改走本地
            } catch (e: Exception) {
                if (!handleAuthLoss(e)) status("" + e.message + "" + nodeId + "，点左上「节点」可切换）")
            }
        }
    }

    /** 异步探一次局域网；通了就记下 base+token，并重绘让可见缩略图换源。 */
    private fun probeThumbLan() {
        // The flag is set on the main thread before launching, so repeated load() calls start one
        // probe. Only chooseNode resets it.
        if (lanProbeStarted) return
        lanProbeStarted = true
        lifecycleScope.launch {
            // A failed probe leaves the thumbnail fields null, so thumbUrl keeps the server route.
            val info = lanInfo() ?: return@launch
            thumbLanBase = info.base
            thumbLanToken = info.token
            adapter.notifyDataSetChanged()          // 让可见格重新 bind，换成局域网缩略图
        }
    }

    /** 缩略图地址：探到局域网就走 base，走轻令牌；否则回退公网服务端。 */
    private fun thumbUrl(entry: FsEntry): String {
        // Each volatile field is read once into a local, so the null checks and the URL use the
        // same pair.
        val b = thumbLanBase
        val tk = thumbLanToken
        if (b != null && tk != null) {
            // Segments are encoded one by one so slashes stay separators. Example: "/a b/c.jpg"
            // becomes "a%20b/c.jpg".
            val rel = entry.path.trimStart('/').split('/').joinToString("/") { Uri.encode(it) }
            return "$b/api/preview/thumb/" + rel + "?auth=" + Uri.encode(tk)
        }
        // The server route passes the whole path as one encoded query value, so "/a b/c.jpg"
        // becomes "%2Fa%20b%2Fc.jpg", with the login token in the query.
        return "${prefs.serverUrl.trimEnd('/')}/api/fs/thumb?node=${Uri.encode(nodeId)}&path=${Uri.encode(entry.path)}&token=${Uri.encode(prefs.token)}"
    }

    private fun goUp() {
        if (path == "/" || path.isBlank()) return
        // trimEnd handles a trailing slash. Example: "/a/b/" becomes "/a/b" with idx 2, giving
        // "/a"; "/a" gives idx 0, which maps to "/".
        val idx = path.trimEnd('/').lastIndexOf('/')
        path = if (idx <= 0) "/" else path.substring(0, idx)
        load()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back climbs one folder at a time and only leaves the screen at the root.
        if (path != "/" && path.isNotBlank()) goUp() else super.onBackPressed()
    }

    /**
     * Holds the base URL that answered the ping and the token issued for it.
     */
    private class LanInfo(val base: String, val token: String)

    /** 同节点探局域网并签发轻令牌；失败返回 null（调用方回退服务端代理）。 */
    private suspend fun lanInfo(): LanInfo? {
        /**
         * After the first call the result is served from the cache. A null base or token returns
         * null without touching the network.
         */
        if (lanProbed) {
            val base = lanBaseCache
            val token = lanTokenCache
            return if (base == null || token == null) null else LanInfo(base, token)
        }
        /**
         * The flag is set before any network work, so a failed probe is not retried for this node.
         * Callers arriving while the first probe is still suspended get null.
         */
        lanProbed = true
        val auth = try {
            withContext(Dispatchers.IO) { api.lanAuth(nodeId) }
        } catch (e: Exception) {
            return null
        }
        /**
         * An unavailable LAN or a blank token means no LAN route.
         */
        if (!auth.available || auth.token.isBlank()) return null
        /**
         * Bases are tried in server order and the first successful ping wins.
         */
        for (b in auth.bases) {
            val ok = try {
                withContext(Dispatchers.IO) { LanPingRequest(this@FilesActivity, b).execute() }
            } catch (e: Exception) {
                // An exception from a ping ends the whole probe with null instead of trying the
                // next base.
                return null
            }
            if (ok) { lanBaseCache = b; lanTokenCache = auth.token; return LanInfo(b, auth.token) }
        }
        return null
    }

    private fun kindOf(name: String): String = FileListAdapter.kindOf(name)

    /** 点击条目：按类型分发到对应预览；其它类型弹文件信息。 */
    private fun previewEntry(entry: FsEntry) {
        // Kind strings come from FileListAdapter.kindOf; "text" also opens the office preview, and
        // any unmatched kind shows the info dialog.
        when (kindOf(entry.name)) {
            "office", "text" -> openOfficePreview(entry)
            "image" -> showImagePreview(entry)
            "audio", "video" -> openPlayer(entry)
            else -> showFileInfo(entry)
        }
    }

    /** 图片预览：优先走局域网原图，弹窗里可下载。 */
    private fun showImagePreview(entry: FsEntry) {
        status("")
        lifecycleScope.launch {
            try {
                // Decoding runs on IO because loadBitmap blocks on the network.
                val bmp = withContext(Dispatchers.IO) { loadBitmap(entry) }
                status("")
                // null covers both a failed request and data that could not be decoded.
                if (bmp == null) { status(""); return@launch }
                val view = ImageView(this@FilesActivity).apply {
                    setImageBitmap(bmp)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                AlertDialog.Builder(this@FilesActivity)
                    .setTitle(entry.name)
                    .setView(view)
                    .setPositiveButton("关闭", null)
                    .setNeutralButton("下载") { _, _ -> downloadEntry(entry) }
                    .show()
            } catch (e: Exception) {
                status("" + e.message)
            }
        }
    }

    /** 解码预览图：同节点局域网走 /api/raw，否则回退服务端 download；失败返回 null。 */
    internal fun loadBitmap(entry: FsEntry): Bitmap? {
        // loadBitmap is a plain blocking function run on an IO thread, so it bridges to the
        // suspend probe with runBlocking. runCatching turns any probe failure into the server
        // route.
        val info = runCatching { runBlocking { lanInfo() } }.getOrNull()
        return try {
            // The LAN route sends the token in an X-Auth header with 5 s connect and 30 s read
            // timeouts; the server route uses 8 s and 60 s.
            val conn = if (info != null) {
                val rel = entry.path.trimStart('/').split('/').joinToString("/") { Uri.encode(it) }
                (URL("${info.base}/api/raw/$rel").openConnection() as HttpURLConnection)
                    .apply { setRequestProperty("X-Auth", info.token); connectTimeout = 5000; readTimeout = 30000 }
            } else {
                (URL(downloadUrl(entry, false)).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 60000 }
            }
            // decodeStream returns null for non-image data; use closes the stream either way.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /** 音视频交给 PlayerActivity 播放；优先局域网直链，否则回退服务端流式。 */
    private fun openPlayer(entry: FsEntry) {
        lifecycleScope.launch {
            // Called on the main thread; lanInfo switches to IO itself for its requests.
            val info = lanInfo()
            // PlayerActivity only receives a URL, so the LAN token rides along as the auth query
            // parameter.
            val url = if (info != null) {
                val rel = entry.path.trimStart('/').split('/').joinToString("/") { Uri.encode(it) }
                "${info.base}/api/raw/" + rel + "?auth=" + Uri.encode(info.token)
            } else {
                downloadUrl(entry, zip = false, raw = true)   // 回退：服务端流式
            }
            try {
                // EXTRA_AUDIO is true only for the "audio" kind, so video files are started as
                // video.
                startActivity(Intent(this@FilesActivity, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_URL, url)
                    .putExtra(PlayerActivity.EXTRA_TITLE, entry.name)
                    .putExtra(PlayerActivity.EXTRA_AUDIO, kindOf(entry.name) == "audio"))
            } catch (e: Exception) {
                status("" + e.message)
            }
        }
    }

    /** 打开 OfficePreviewActivity 预览文档。 */
    private fun openOfficePreview(entry: FsEntry) {
        // Node, path and name are passed as plain extras; no URL or token is built here.
        startActivity(
            Intent(this, OfficePreviewActivity::class.java)
                .putExtra("node", nodeId)
                .putExtra("path", entry.path)
                .putExtra("name", entry.name)
        )
    }

    /** 带登录 token 的下载/预览直链（服务端 /api/fs/...）。zip=true 取目录的 zip 打包。 */
    private fun downloadUrl(entry: FsEntry, zip: Boolean, raw: Boolean = false): String {
        // zip takes precedence over raw. Example: zip=true with raw=true gives "zip", and both
        // false give "download".
        val endpoint = when { zip -> "zip"; raw -> "raw"; else -> "download" }
        return "${prefs.serverUrl.trimEnd('/')}/api/fs/$endpoint" +
            "?node=${Uri.encode(nodeId)}&path=${Uri.encode(entry.path)}" +
            "&token=${Uri.encode(prefs.token)}"
    }

    /** 接口返回未登录时：清登录态 -> 回登录页 -> 关本页。返回 true 表示已处理。 */
    private fun handleAuthLoss(e: Exception): Boolean {
        // Only AuthException or an ApiException with code 401 count as lost login. Anything else
        // returns false so the caller can show the message.
        if (e is AuthException || (e is ApiException && e.code == 401)) {
            prefs.logout()
            Toast.makeText(this, "", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            // finish() removes this screen, so Back from the login page does not return to it.
            finish()
            return true
        }
        return false
    }

    // ----- 长按操作菜单 -----
    private fun showEntryActions(entry: FsEntry) {
        // Actions are dispatched by matching label text, so the labels and the when branches below
        // must stay identical. "关闭" has no branch and just dismisses.
        val actions = mutableListOf<String>()
        actions.add(if (entry.isDir) "下载压缩包" else "下载")
        actions.add("删除")
        actions.add("关闭")
        AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setItems(actions.toTypedArray()) { _, w ->
                when (actions[w]) {
                    "下载", "下载压缩包" -> downloadEntry(entry)
                    "删除" -> confirmDelete(entry)
                }
            }
            .show()
    }

    /**
     * Every download path in this screen goes through startDownload.
     */
    private fun downloadEntry(entry: FsEntry) = startDownload(entry)

    /** 下载进度状态（手写流式，可暂停/终止）。 */
    @Volatile private var dlPaused = false
    /**
     * Set by stopDownload and checked by the worker before each chunk and after the loop.
     */
    @Volatile private var dlStopped = false
    /**
     * The only handle to the current worker; cleared when it is stopped.
     */
    private var dlThread: Thread? = null
    private var dlFile: File? = null
    /**
     * Taken from Content-Length, which is -1 when the server doesn't send it.
     */
    private var dlTotal = 0L
    /**
     * Bytes written so far; updated by the worker and read when the UI shows progress.
     */
    private var dlDone = 0L

    /** 隐藏下载进度条和控制行。 */
    private fun resetDownloadUi() {
        binding.downloadProgress.visibility = View.GONE
        binding.rowDownloadControls.visibility = View.GONE
    }

    /** 手写流式下载到 Android/data/.../files/Download/，支持暂停/终止。 */
    private fun startDownload(entry: FsEntry) {
        // Any running download is stopped first, without touching the UI, so at most one worker is
        // active.
        stopDownload(silent = true)
        // Folders arrive as a zip archive, so ".zip" is appended to their name.
        val name = if (entry.isDir) entry.name + ".zip" else entry.name
        val url = downloadUrl(entry, zip = entry.isDir)
        // App 私有下载目录：无需存储权限
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when shared storage isn't available.
        if (dir == null) { status("无法创建下载目录"); return }
        val file = File(dir, name)
        // The canonical path must stay inside the download folder, so a name such as "../x" that
        // resolves outside it is refused.
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { status("文件名无效：$name"); return }
        dlFile = file
        // Flags and counters are reset before the new worker starts, so stale values from a
        // stopped download don't leak in.
        dlPaused = false; dlStopped = false; dlTotal = 0; dlDone = 0
        binding.downloadProgress.visibility = View.VISIBLE
        binding.downloadProgress.progress = 0
        binding.rowDownloadControls.visibility = View.VISIBLE
        binding.btnDownloadPause.text = ""
        status("" + name)
        dlThread = Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 30000 }
                // A non-2xx status is raised into the catch block below, so no file content is
                // written.
                if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
                dlTotal = conn.contentLengthLong
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(256 * 1024)      // 256KB 缓冲
                        // return@Thread inside the use blocks closes both streams, and the finally
                        // below still runs.
                        while (true) {
                            if (dlStopped) return@Thread     // 中途终止：关流、断开，不提示完成
                            while (dlPaused && !dlStopped) Thread.sleep(150)   // 暂停自旋
                            val n = input.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            dlDone += n
                            // Example: 5 MB done of 20 MB gives 25. An unknown total shows 0.
                            val pct = if (dlTotal > 0) ((dlDone * 100) / dlTotal).toInt().coerceIn(0, 100) else 0
                            // Posts one UI update per chunk because views may only be touched on
                            // the main thread.
                            runOnUiThread { showDownloadProgress(pct, name) }
                        }
                    }
                }
                // A stop that lands after the last read is still reported as a stop, not as
                // completion.
                if (dlStopped) runOnUiThread { status("已终止下载：$name") }
                else runOnUiThread { status("" + name + "" + fmtMb(dlDone) + ""); binding.downloadProgress.progress = 100; resetDownloadUi(); Toast.makeText(this@FilesActivity, "" + name, Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                if (!dlStopped) runOnUiThread { status("" + e.message) }
                if (dlStopped || dlPaused) file.delete()     // 进行中被停才删半截（完成后的文件不能删）
            } finally {
                conn?.disconnect()
                // The control row stays visible only if the worker ended while paused.
                runOnUiThread { binding.rowDownloadControls.visibility = if (dlPaused) View.VISIBLE else View.GONE }
            }
        }.also { it.start() }
    }

    /**
     * Writes the status view directly, bypassing status(), and is called only via runOnUiThread.
     */
    private fun showDownloadProgress(pct: Int, name: String) {
        binding.downloadProgress.progress = pct
        binding.tvStatus.text = "$name  ${pct}%  ${fmtMb(dlDone)}/${fmtMb(dlTotal)}"
    }

    /** 终止下载；silent 时不动 UI（开始下一次下载前用）。 */
    private fun stopDownload(silent: Boolean = false) {
        // Clearing pause lets a sleeping worker leave its wait and see the stop. interrupt also
        // breaks Thread.sleep, which lands in the catch block.
        dlStopped = true; dlPaused = false
        dlThread?.interrupt()
        dlThread = null
        if (!silent) resetDownloadUi()
    }

    private fun fmtMb(bytes: Long): String {
        // Zero or an unknown (-1) size gives an empty label.
        if (bytes <= 0) return ""
        val mb = bytes / 1024.0 / 1024.0
        // Sizes of 10 MB and up drop decimals. Example: 15728640 bytes gives "15 MB", and 1572864
        // gives "1.5 MB".
        return if (mb >= 10) String.format(Locale.US, "%.0f MB", mb) else String.format(Locale.US, "%.1f MB", mb)
    }

    /** 点普通文件：展示名称/大小/时间/路径，可下载或删除。 */
    private fun showFileInfo(entry: FsEntry) {
        val size = formatSize(entry.size)
        // The first 19 characters are kept with 'T' replaced by a space, then cut to 16, leaving
        // date plus hours and minutes. A string shorter than 16 fails substring and shows "-".
        val t = entry.modified?.let { m ->
            runCatching { m.take(19).replace('T', ' ').substring(0, 16) }.getOrNull() ?: "-"
        } ?: "-"
        AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setMessage("" + size + "" + t + "" + entry.path)
            .setPositiveButton("下载") { _, _ -> downloadEntry(entry) }
            .setNeutralButton("删除") { _, _ -> confirmDelete(entry) }
            .show()
    }

    private fun confirmDelete(entry: FsEntry) {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("" + entry.name + "")
            .setPositiveButton("删除") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // Runs on IO, then reloads the folder so the removed entry disappears.
                        withContext(Dispatchers.IO) { api.remove(nodeId, entry.path) }
                        load()
                    } catch (e: Exception) {
                        if (!handleAuthLoss(e)) status("" + e.message)
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ----- 新建文件夹 -----
    private fun askMkdir() {
        // The EditText is built in code just for this dialog.
        val input = EditText(this).apply { hint = "" }
        AlertDialog.Builder(this)
            .setTitle("").setView(input)
            .setPositiveButton("创建") { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // Input is trimmed, and a blank name closes the dialog without a request.
                if (name.isBlank()) return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        // The folder is created inside the current path, read when the button is
                        // pressed.
                        withContext(Dispatchers.IO) { api.mkdir(nodeId, path, name) }
                        load()
                    } catch (e: Exception) {
                        if (!handleAuthLoss(e)) status("" + e.message)
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ----- 上传：逐个上传所选文件，可暂停/终止 -----
    private fun uploadAll(uris: List<Uri>) {
        // Stays disabled until the loop ends, so only one upload loop runs at a time.
        binding.btnUpload.isEnabled = false
        uploadPaused = false
        uploadStopped = false
        binding.btnUploadPause.text = ""
        binding.rowUploadControls.visibility = View.VISIBLE
        lifecycleScope.launch {
            var lanBase: String? = null
            var lanToken: String? = null
            try {
                // Upload uses its own LAN auth and ping requests, separate from the lanInfo cache.
                // Any failure leaves lanBase null and every file goes through the server.
                val auth = withContext(Dispatchers.IO) { LanAuthRequest(this@FilesActivity).execute() }
                if (auth.available && auth.token.isNotBlank()) {
                    // Use the first LAN base that answers.
                    for (base in auth.bases) {
                        if (withContext(Dispatchers.IO) { UploadPingRequest(this@FilesActivity, base).execute() }) {
                            lanBase = base
                            lanToken = auth.token
                            break
                        }
                    }
                }
            } catch (e: Exception) {}

            var ok = 0
            var fail = 0
            // Files are sent one after another in picker order.
            for ((i, uri) in uris.withIndex()) {
                if (uploadStopped) break
                while (uploadPaused && !uploadStopped) {
                    delay(200)
                }
                // Checked again after the pause wait, because stop clears the pause flag to end
                // the wait.
                if (uploadStopped) break
                val meta = queryMeta(uri)
                val startedAt = System.currentTimeMillis()
                status("${i + 1}/${uris.size}${meta.first}")
                runOnUiThread {
                    binding.uploadProgress.visibility = View.VISIBLE
                    binding.uploadProgress.progress = 0
                }
                // Example: path "/docs" and name "a.txt" give "/docs/a.txt", the target used on
                // the LAN routes.
                val relativePath = (path.trimEnd(*charArrayOf()) + "/" + meta.first).trimStart(*charArrayOf())
                // Example: 50 MB of a 200 MB file after 10 s gives 25% and 5.0 MB/s. Elapsed time
                // is floored at 0.1 s to avoid dividing by zero right after start.
                val reportProgress: (Long) -> Unit = { transferred: Long ->
                    val progress = if (meta.second > 0) (transferred * 100 / meta.second).toInt().coerceIn(0, 100) else 0
                    val elapsedSeconds = (System.currentTimeMillis() - startedAt) / 1000.0
                    val speed = transferred.toDouble() / 1024.0 / 1024.0 / elapsedSeconds.coerceAtLeast(0.1)
                    runOnUiThread {
                        binding.uploadProgress.progress = progress
                        binding.tvStatus.text = "${i + 1}/${uris.size}${meta.first}  $progress%  ${String.format(Locale.US, "%.1f MB/s", speed)}"
                    }
                }
                try {
                    // Yields true on success and false when the flags halted the transfer or no
                    // stream could be opened.
                    val success = withContext(Dispatchers.IO) {
                        val tokenValue = lanToken
                        val baseValue = lanBase
                        // Try the LAN route first, then fall back to the regular upload.
                        if (baseValue != null && tokenValue != null) {
                            try {
                                // The tus upload keeps calling the continue predicate, which turns
                                // false on pause or stop so the transfer halts.
                                contentResolver.openInputStream(uri)?.use { input ->
                                    val uploaded = api.tusUpload(
                                        baseValue, tokenValue, relativePath,
                                        input, meta.second,
                                        reportProgress,
                                    ) { !uploadStopped && !uploadPaused }
                                    if (uploaded) return@withContext true
                                }
                            } catch (e: IllegalStateException) {
                                // Only a "tus_exists" error retries with a plain LAN upload; any
                                // other exception falls through to the server upload.
                                if (e.message == "tus_exists") {
                                    contentResolver.openInputStream(uri)?.use { input ->
                                        if (api.uploadLan(baseValue, tokenValue, relativePath, input, meta.second)) return@withContext true
                                    }
                                }
                            } catch (e: Exception) {}
                            // When paused or stopped it skips the server fallback so the halt
                            // takes effect.
                            if (uploadStopped || uploadPaused) return@withContext false
                        }
                        // A null stream from openInputStream skips the upload and returns false,
                        // which counts as a failure.
                        contentResolver.openInputStream(uri)?.use { input ->
                            api.upload(nodeId, path, meta.first, input, meta.second) { reportProgress(it) }
                            return@withContext true
                        }
                        false
                    }
                    // false with a flag set ends the loop; false without one counts as a failed
                    // file.
                    if (success) ok++ else if (uploadStopped || uploadPaused) break else fail++
                } catch (e: Exception) {
                    if (uploadStopped || uploadPaused) break
                    fail++
                    status("${meta.first}${e.message}")
                }
            }
            // Back on the main thread after the loop, so the views can be reset directly.
            binding.btnUpload.isEnabled = true
            binding.uploadProgress.visibility = View.GONE
            binding.rowUploadControls.visibility = View.GONE
            status(
                when {
                    // The summary is chosen by which flag ended the loop, with stop taking
                    // precedence over pause.
                    uploadStopped -> "已终止上传：成功 $ok$fail"
                    uploadPaused -> "已暂停上传：成功 $ok，点「一键备份」或重新上传可续传"
                    else -> "上传完成：成功 $ok$fail"
                },
            )
            // Reloads the current folder so uploaded files appear.
            load()
        }
    }

    /** 取上传文件的显示名和大小；名字里的 '/' 换成 '_'。 */
    private fun queryMeta(uri: Uri): Pair<String, Long> {
        // The defaults are the URI's last segment (or "upload.bin") and size 0, which makes
        // progress show 0%.
        var name = uri.lastPathSegment ?: "upload.bin"
        var size = 0L
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // These are the provider's display-name and size columns; a missing column
                    // gives index -1 and keeps the default.
                    val nameIdx = c.getColumnIndex("_display_name")
                    val sizeIdx = c.getColumnIndex("_size")
                    if (nameIdx >= 0) {
                        c.getString(nameIdx)?.let { name = it }
                    }
                    if (sizeIdx >= 0) size = c.getLong(sizeIdx)
                }
            }
        } catch (e: Exception) {
            // 查询失败就沿用默认名和大小
        }
        // '/' is replaced so a name cannot add path segments. Example: "a/b.txt" becomes
        // "a_b.txt".
        return name.replace('/', '_') to size
    }

    /**
     * Writes a view, so it must be called on the main thread; the worker threads call it through
     * runOnUiThread.
     */
    internal fun status(text: String) {
        binding.tvStatus.text = text
    }

    private fun formatSize(bytes: Long): String = FileListAdapter.formatSize(bytes)

}

/*
 * Runs one backup round: it picks a target node, looks for a LAN direct channel, gathers contacts
 * as a vCard, photos/videos and the files of a chosen folder, then uploads them in that order.
 * Each photo or file is skipped if the ledger already holds its key or the server already has a
 * file of the same size at the target path. Uploads go through attempt, which tries the LAN
 * channel first; after a non-auth failure it drops that channel for the rest of the round and uses
 * the server. Failures are counted per key in prefs: below MAX_FAILS the item is retried once at
 * the end of the round, and at MAX_FAILS it is logged and no longer tried. An optional time budget
 * can end the photo, folder and retry loops early, and the counts come back in a Summary.
 */
package com.renvaria.personalcloud.backup

import android.content.Context
import android.net.Uri
import com.renvaria.personalcloud.data.LedgerDb
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.net.AuthException
import com.renvaria.personalcloud.net.NasApi
import java.io.ByteArrayInputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动备份引擎：把 联系人 / 图片 / 指定文件夹 备份到 私有云 的 /backup 下。
 *
 *   /backup/contacts/contacts-日期
 *   /backup/photos/{拍摄年月}/原文件名
 *   /backup/files/{文件夹名}/相对路径
 *
 * 增量：账本记住已上传 {key,size,mtime}，下次只传新增/变更。
 */
class BackupEngine(private val context: Context, private val prefs: Prefs) {

    /**
     * Each flag turns on one collection phase; folder also needs a non-blank prefs.folderUri.
     */
    data class Options(val contacts: Boolean, val photos: Boolean, val folder: Boolean)

    /**
     * done and total count items, not bytes; phase is passed as an empty string here.
     */
    data class Progress(val phase: String, val done: Int, val total: Int, val current: String)

    /**
     * 本轮结果。queued = 因节点离线写入服务器队列，节点恢复后自动同步。
     * remaining = 超出本轮时间预算、留待下轮继续的条数；stopped = 因时间预算而提前收工。
     */
    data class Summary(
        val uploaded: Int,
        val skipped: Int,
        val failed: Int,
        val detail: String,
        val queued: Int = 0,
        val remaining: Int = 0,
        val stopped: Boolean = false
    )

    /**
     * Holds keys of finished items; it is written only after a WRITTEN upload or a server size
     * match, never for QUEUED items.
     */
    private val ledger = LedgerDb(context)

    companion object {
        /**
         * Cumulative across rounds: once recordFailure returns 3 for a key, that item is logged
         * and later rounds skip it before any network call.
         */
        const val MAX_FAILS = 3
        const val ROOT_DIR = "/backup"
    }

    /**
     * A timeBudgetMs of zero or less means no deadline. An AuthException from stat or upload
     * leaves run without a Summary, as does a failure in resolveNode.
     */
    suspend fun run(
        options: Options,
        timeBudgetMs: Long = 0,
        onProgress: suspend (Progress) -> Unit
    ): Summary = withContext(Dispatchers.IO) {
        val api = NasApi(prefs.serverUrl, prefs.token, prefs.allowInsecureTls)
        val nodeId = resolveNode(api)
        // Storing the resolved node makes it the "chosen" node that resolveNode reads in the next
        // round.
        prefs.nodeId = nodeId

        // 内网直连：节点给出内网令牌、且有内网地址 ping 得通才走局域网直传，否则经服务器转发。
        // lanBase/lanToken 一旦某个文件直传失败就置空，本轮后续文件不再重试直传。
        var lanBase: String? = null
        // Whether lanToken is still non-null at the end also picks the LAN or server wording in
        // detail.
        var lanToken: String? = null
        try {
            val auth = api.lanAuth(nodeId)
            if (auth.available && auth.token.isNotBlank()) {
                // The first base that answers the ping wins; bases after it are not probed.
                for (base in auth.bases) {
                    if (api.lanPing(base)) { lanBase = base; lanToken = auth.token; break }
                }
            }
        } catch (e: Exception) {
            // 失败只是不走内网，不影响备份（走服务器转发）
        }

        var uploaded = 0
        var skipped = 0
        var failed = 0
        var queued = 0          // 节点离线写入服务器队列，待恢复自动同步
        var skippedLarge = 0    // 超过大小上限的文件
        var serverHas = 0
        var stopFailures = 0
        var retried = 0
        val errors = mutableListOf<String>()
        var stopped = false
        // 单文件上传上限（MB），超限跳过。0=不限
        val maxFileBytes: Long = if (prefs.maxVideoMb > 0) prefs.maxVideoMb * 1024L * 1024L else 0L
        // 这一趟没传成的文件留下，本轮收尾再试一次。
        val deferred = mutableListOf<UploadTask>()
        // With no budget the deadline is Long.MAX_VALUE, so the time checks never fire;
        // maxFileBytes above turns megabytes into bytes, e.g. 100 gives 104857600.
        val deadline = if (timeBudgetMs > 0) System.currentTimeMillis() + timeBudgetMs
                       else Long.MAX_VALUE

        // ---------- 收集 ----------
        val photos: List<MediaItem> = if (options.photos) PhotosBackup.query(context, prefs.includeVideos) else emptyList()
        // When this is null, folder walking and phase 3 are skipped entirely.
        val folderUri = if (options.folder && prefs.folderUri.isNotBlank()) Uri.parse(prefs.folderUri) else null
        // 先走一遍取大小/mtime，进度总数才准
        val files: List<FolderFile> = folderUri?.let { FolderBackup.walk(context, it) } ?: emptyList()
        val vcard: ByteArray? = if (options.contacts) ContactsBackup.vCard(context).toByteArray(Charsets.UTF_8) else null

        // Example: a vCard, 120 photos and 30 files give total 151; every item that is handled or
        // skipped still increments done.
        val total = (if (vcard != null) 1 else 0) + photos.size + files.size
        var done = 0
        // Reports the current value of done, so the item being worked on is not counted yet.
        suspend fun tick(current: String) = onProgress(Progress("", done, total, current))

        // asLocal 为 true 时经内网直传（tus，目标已存在时改用普通内网上传），否则经服务器上传。
        fun uploadWithLocal(task: UploadTask, asLocal: Boolean): Outcome {
            // A null stream falls through to the exception at the end, which callers treat as an
            // ordinary failure.
            context.contentResolver.openInputStream(task.uri)?.use { input ->
                if (!asLocal) {
                    // 经服务器上传：返回 true 表示节点离线、已写入队列
                    return if (api.upload(nodeId, task.dir, task.rel, input, task.size) { }) {
                        // A true result from upload means the node is offline and the server
                        // queued the file.
                        Outcome.QUEUED
                    } else {
                        Outcome.WRITTEN
                    }
                }
                // 直传分支：lanBase/lanToken 必须非空
                val b = lanBase ?: throw IllegalStateException("内网地址不可用")
                val t = lanToken ?: throw IllegalStateException("内网令牌不可用")
                // LAN paths are relative: "/backup/photos" and "<yearMonth>/a.jpg" become
                // "backup/photos/<yearMonth>/a.jpg".
                val relPath = "${task.dir}/${task.rel}".trimStart('/')
                try {
                    val wrote = api.tusUpload(b, t, relPath, input, task.size)
                    // A false result is turned into an exception so that attempt falls back to the
                    // server.
                    if (!wrote) throw IllegalStateException("")
                    return Outcome.WRITTEN
                } catch (e: IllegalStateException) {
                    // Only the exact message "tus_exists" leads to the plain LAN upload; any other
                    // IllegalStateException goes back to attempt.
                    if (e.message != "tus_exists") throw e
                    // tus 报目标已存在：改用普通内网上传
                    val wrote = api.uploadLan(b, t, relPath, input, task.size)
                    if (!wrote) throw IllegalStateException("")
                    return Outcome.WRITTEN
                }
            }
            // Reached only when openInputStream returned null.
            throw IllegalStateException("无法读取文件")
        }

        // 有内网通道先直传；直传失败就清掉内网通道，改经服务器上传
        fun attempt(task: UploadTask): Outcome =
            if (lanBase != null && lanToken != null) {
                // Auth errors are rethrown at once, so the server fallback is not tried for them.
                try {
                    uploadWithLocal(task, asLocal = true)
                } catch (e: AuthException) {
                    throw e
                } catch (e: Exception) {
                    // 直传失败，后续文件不再重试直传，降级重走服务器一次
                    lanBase = null
                    lanToken = null
                    // An exception from this fallback reaches the caller's catch, which records
                    // the failure.
                    uploadWithLocal(task, asLocal = false)
                }
            } else {
                uploadWithLocal(task, asLocal = false)
            }

        // 单个条目的结果处理：成功清失败计数；失败累计，到 MAX_FAILS 停止自动上传，否则留待收尾重试。
        fun onResult(task: UploadTask, ok: Boolean, err: String?) {
            if (ok) prefs.clearFailure(task.key); else {
                // Returns the new cumulative count for the key, including failures from earlier
                // rounds.
                val n = prefs.recordFailure(task.key, task.name, task.size, err)
                failed++
                if (n >= BackupEngine.MAX_FAILS) {
                    stopFailures++
                    prefs.appendFailureLog(task.name, task.size, task.key, err)
                    // errors keeps at most 8 entries so detail stays bounded.
                    if (errors.size < 8) errors.add("${task.name}$n 次，已停止自动上传，请手动拷贝）")
                } else {
                    if (errors.size < 8) errors.add("${task.name}${err ?: ""}")
                    // Only items still under MAX_FAILS are queued for the end-of-round retry.
                    deferred.add(task)     // 没到停手线，留待收尾重试
                }
            }
        }

        // ---------- 1. 联系人 ----------
        if (vcard != null) {
            try {
                // The name holds only the day, so a second run on the same day targets the same
                // path; Locale.US keeps the digits ASCII.
                val date = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(Date())
                val name = "contacts-$date"
                // Contacts always go through the server, not the LAN channel, and have no ledger
                // key, so they are sent in every round that enables them.
                val q = api.upload(nodeId, ROOT_DIR, "contacts/$name", ByteArrayInputStream(vcard), vcard.size.toLong()) { }
                if (q) queued++ else uploaded++
            } catch (e: Exception) { failed++; if (errors.size < 8) errors.add("${e.message}") }
            done++; tick("")
        }

        // ---------- 2. 图片（+视频） ----------
        // 本轮已用过的 "年月/文件名"：同月同名的后来者才加 _id
        val takenNames = mutableSetOf<String>()
        for (item in photos) {
            // The deadline is checked before each item; a break sets stopped, and the untouched
            // items show up as total - done.
            if (stopped || System.currentTimeMillis() > deadline) { stopped = true; break }
            // add returns false when this "yearMonth/name" was already seen this round, so a later
            // twin gets its id: two "IMG.jpg" in one month with ids 5 and 9 become "IMG.jpg" and
            // "IMG_9.jpg", in query order.
            val rel = "${item.yearMonth}/${uniqueName(item.name, item.id, !takenNames.add("${item.yearMonth}/${item.name}"))}"
            // 大文件超限：不上传、不记账、不计失败，显式跳过
            if (maxFileBytes > 0 && item.size > maxFileBytes) { skippedLarge++; done++; continue }
            // Items skipped for size never reach this tick, so they send no progress event.
            tick(item.name)
            // Size and mtime are part of the key, so an edited item gets a new key and is uploaded
            // again.
            val key = "photo:${item.id}:${item.size}:${item.mtime}"
            if (ledger.isUploaded(key, item.size, item.mtime)) { skipped++; done++; continue }
            // 累计失败达上限：停止自动上传，等手动拷贝
            if (prefs.failureCount(key) >= MAX_FAILS) { stopFailures++; done++; continue }
            // 服务器已有 → 当备份过
            val served = try {
                val st = if (lanBase != null && lanToken != null)
                    api.statLan(lanBase!!, lanToken!!, "$ROOT_DIR/photos/${rel}".trimStart('/'))
                else api.stat(nodeId, "$ROOT_DIR/photos/${rel}")
                // Only a regular file of exactly the same size counts; a match is written to the
                // ledger so the next round skips it without a network call.
                if (st.exists && !st.isDir && st.size == item.size) { ledger.markUploaded(key, item.size, item.mtime); prefs.clearFailure(key); true } else false
            } catch (e: AuthException) { throw e } catch (e: Exception) { false }
            if (served) { serverHas++; done++; continue }
            // The phase field is left empty.
            val task = UploadTask(item.uri, "$ROOT_DIR/photos", rel, key, item.name, item.size, item.mtime, "")
            try {
                when (attempt(task)) {
                    Outcome.WRITTEN -> { ledger.markUploaded(key, item.size, item.mtime); prefs.clearFailure(key); uploaded++ }
                    // Queued items are not written to the ledger, so the next round checks them
                    // again.
                    Outcome.QUEUED -> queued++   // 离线入队不记账
                }
            } catch (e: AuthException) { throw e } catch (e: Exception) { onResult(task, false, e.message) }
            // done is incremented after a failed upload too.
            done++
        }
        // Reports the final count for the photo phase.
        tick("")

        // ---------- 3. 指定文件夹 ----------
        if (folderUri != null) {
            // Slashes in the label are replaced so the folder name is one path segment.
            val folderName = FolderBackup.label(context, folderUri).replace('/', '_')
            for (f in files) {
                if (stopped || System.currentTimeMillis() > deadline) { stopped = true; break }
                tick(f.rel)
                // Folder keys use the relative path, so moving a file inside the folder gives it a
                // new key.
                val key = "folder:${f.rel}:${f.size}:${f.mtime}"
                if (ledger.isUploaded(key, f.size, f.mtime)) { skipped++; done++; continue }
                // 累计失败达上限：停止自动上传，等手动拷贝
                if (prefs.failureCount(key) >= MAX_FAILS) { stopFailures++; done++; continue }
                val served = try {
                    val st = if (lanBase != null && lanToken != null)
                        api.statLan(lanBase!!, lanToken!!, "$ROOT_DIR/files/${folderName}/${f.rel}".trimStart('/'))
                    else api.stat(nodeId, "$ROOT_DIR/files/${folderName}/${f.rel}")
                    // Same rule as for photos: an existing file with equal size is recorded and
                    // not uploaded again.
                    if (st.exists && !st.isDir && st.size == f.size) { ledger.markUploaded(key, f.size, f.mtime); prefs.clearFailure(key); true } else false
                } catch (e: AuthException) { throw e } catch (e: Exception) { false }
                if (served) { serverHas++; done++; continue }
                val task = UploadTask(f.uri, "$ROOT_DIR/files/$folderName", f.rel, key, f.name, f.size, f.mtime, "")
                try {
                    when (attempt(task)) {
                        Outcome.WRITTEN -> { ledger.markUploaded(key, f.size, f.mtime); prefs.clearFailure(key); uploaded++ }
                        // As with photos, queued files stay out of the ledger.
                        Outcome.QUEUED -> queued++
                    }
                } catch (e: AuthException) { throw e } catch (e: Exception) { onResult(task, false, e.message) }
                done++
            }
            tick("")
        }

        // ---------- 收尾：重试这一趟没传成的 ----------
        // 再传一遍这一轮失败的文件；超时就停，剩下的留给下一轮。
        if (deferred.isNotEmpty() && System.currentTimeMillis() < deadline) {
            // Copied first because the loop adds items back into deferred.
            val retry = deferred.toList()
            deferred.clear()
            for (task in retry) {
                // The item that hits the deadline is put back into deferred and the retry loop
                // ends.
                if (System.currentTimeMillis() > deadline) { deferred.add(task); stopped = true; break }
                tick(task.name)
                retried++
                try {
                    when (attempt(task)) {
                        // The first pass already counted this item in failed, so it is taken back:
                        // 2 failed with one retry success leaves 1.
                        Outcome.WRITTEN -> { ledger.markUploaded(task.key, task.size, task.mtime); prefs.clearFailure(task.key); uploaded++; failed = (failed - 1).coerceAtLeast(0) }
                        Outcome.QUEUED -> { queued++; failed = (failed - 1).coerceAtLeast(0) }
                    }
                } catch (e: AuthException) {
                    throw e
                } catch (e: Exception) {
                    // 再失败：同原路径记 prefs/log，到 MAX_FAILS 改停手动拷贝；没到就留给下一轮
                    val n = prefs.recordFailure(task.key, task.name, task.size, e.message)
                    if (n >= MAX_FAILS) { stopFailures++; prefs.appendFailureLog(task.name, task.size, task.key, e.message); if (errors.size < 8) errors.add("${task.name}$n 次，已停止自动上传，请手动拷贝）") }
                    else deferred.add(task)
                }
            }
        }

        // 有上传成功或入队就记住首绑节点
        if (prefs.firstNodeId.isBlank() && (uploaded > 0 || queued > 0)) prefs.firstNodeId = nodeId

        // Builds the text report from the counters.
        val detail = buildString {
            append("$uploaded$nodeId")
            if (queued > 0) append("$queued（节点离线，恢复后自动上传）")
            if (skippedLarge > 0) append("，跳过超大文件 $skippedLarge")
            if (skipped > 0) append("$skipped")
            if (failed > 0) append("$failed")
            if (stopFailures > 0) append("$stopFailures（${MAX_FAILS} 次失败，请手动拷贝）")
            if (retried > 0) append("$retried")
            if (deferred.isNotEmpty()) append("，待下轮重试 ${deferred.size}")
            append(if (lanToken != null) "" else "，经服务器转发")
            if (serverHas > 0) append("，服务器已有 $serverHas")
            // The remaining count uses the same total - done value that goes into
            // Summary.remaining.
            if (stopped) append("，到时间上限，剩余 ${(total - done).coerceAtLeast(0)} 个已排队继续")
            if (errors.isNotEmpty()) append("").append(errors.joinToString(""))
        }
        // remaining is held at zero or more.
        Summary(uploaded, skipped, failed, detail, queued, (total - done).coerceAtLeast(0), stopped)
    }

    private enum class Outcome { WRITTEN, QUEUED }

    // 单个上传任务：失败的条目落到 deferred 队列，收尾时再传一遍。
    private data class UploadTask(
        val uri: Uri, val dir: String, val rel: String,
        val key: String, val name: String, val size: Long, val mtime: Long, val phase: String
    )

    /**
     * 决定上传目标节点：手动选了且不同于首绑节点就用手选的；否则用首绑节点；
     * 首绑节点不在列表里时用在线可用的，再不行用节点列表第一个。
     */
    private fun resolveNode(api: NasApi): String {
        /**
         * The node list is fetched fresh each round; an empty list ends the round with an
         * exception.
         */
        val nodes = api.nodes()
        if (nodes.isEmpty()) throw IllegalStateException("账号下没有可用节点")
        /**
         * This is the node that run stored in the previous round, or the user's manual pick.
         */
        val chosen = prefs.nodeId.trim()
        // 首绑节点为空时用手选的节点补上
        val first = prefs.firstNodeId.trim().ifBlank { chosen.also { if (it.isNotBlank()) prefs.firstNodeId = it } }
        /**
         * A chosen node that differs from the first-bound one must appear in the list, or the
         * round fails.
         */
        if (chosen.isNotBlank() && chosen != first) {
            // 手选的节点和首绑不同：用手选的，它必须存在
            val hit = nodes.firstOrNull { it.id == chosen }
                ?: throw IllegalStateException("手动选择的节点不存在：$chosen")
            return hit.id
        }
        // chosen 为空，或 chosen == first：用 firstNodeId
        return (if (first.isNotBlank()) nodes.firstOrNull { it.id == first }?.id else null)
            // 首绑节点不在列表里：兜底用在线可用的，再不行用第一个
            ?: nodes.firstOrNull { it.provisioned && it.reachable && it.status != "offline" }?.id
            ?: nodes.first().id
    }

    /** 本轮已有同月同名的条目时（taken）在文件名（扩展名前）加 "_id"，否则保持原名 */
    private fun uniqueName(name: String, id: Long, taken: Boolean): String {
        // Only the last dot splits off the extension, so "a.tar.gz" keeps ".gz".
        val dot = name.lastIndexOf('.')
        // A dot at index 0 counts as no extension: ".nomedia" with id 3 becomes ".nomedia_3".
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        // Example: "IMG.jpg" taken with id 9 gives "IMG_9.jpg"; untaken names come back unchanged.
        return if (taken) "${base}_$id$ext" else name
    }
}

/*
 * Builds list rows for file entries: each row shows a name, a size-and-time line and a text icon,
 * and image or video files can swap the icon for a thumbnail. getView resets the recycled row,
 * then tries the shared ThumbCache memory map, then queues request on a pool of three threads.
 * Each worker reads the JPEG disk cache, or downloads and saves. It then fills memory and posts
 * the bitmap back to the row. The ImageView tag holds the current cache key, so a late result is
 * dropped once the row shows another entry.
 */
package com.renvaria.personalcloud.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renvaria.personalcloud.R
import com.renvaria.personalcloud.net.FsEntry
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 文件列表适配器。
 *  - 非图片类型：显示 Unicode 图标 + 文件名 + 元信息。
 *  - 图片 / 视频：异步加载缩略图
 *  - 缓存顺序：内存 → 磁盘 (缓存目录) → 网络
 */
class FileListAdapter(
    private val ctx: Context,
    private val items: List<FsEntry>,
    private val thumbUrl: (FsEntry) -> String
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(ctx)

    /**
     * Created lazily on first disk access, which happens on a pool thread; the result of mkdirs is
     * ignored.
     */
    private val diskDir: File by lazy {
        File(ctx.cacheDir, "thumbs").apply { mkdirs() }
    }

    // 同时下载上限
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * Keys are added in request and removed by the worker whether or not loading succeeded, so a
     * failed key can be requested again on a later getView.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()   // 正在下载中的 cacheKey

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(R.layout.item_file, parent, false)
        // The Holder is kept in the row's tag, so recycled rows skip findViewById.
        val st = (v.tag as? Holder) ?: Holder(
            v.findViewById(R.id.ivThumb),
            v.findViewById(R.id.tvIcon),
            v.findViewById(R.id.tvName),
            v.findViewById(R.id.tvMeta)
        ).also { v.tag = it }

        val e = items[position]
        st.name.text = e.name
        st.meta.text = metaOf(e)

        // 复位：把 tag 设为当前 key 并清空图片，避免回收复用时串图
        val key = cacheKey(e)
        // Set before any early return, so every bind overwrites the key a pending worker compares
        // against.
        st.thumb.tag = key
        st.thumb.setImageDrawable(null)
        st.thumb.visibility = View.GONE
        st.icon.text = iconOf(e)
        st.icon.visibility = View.VISIBLE

        // Folders and files other than image or video keep only the icon.
        if (e.isDir || !isThumbable(e.name)) return v

        // 1) 内存缓存命中——直接显示
        ThumbCache.memory[key]?.let { show(st, it); return v }

        // 2) 异步加载（磁盘 → 网络）
        val url = runCatching { thumbUrl(e) }.getOrNull()
        // An exception from thumbUrl or a blank URL leaves the icon showing and starts no request.
        if (url.isNullOrBlank()) return v
        request(key, url, st)
        return v
    }

    /** 显示缩略图：隐藏占位 icon，显示 bitmap */
    private fun show(st: Holder, bmp: Bitmap) {
        st.thumb.setImageBitmap(bmp)
        st.thumb.visibility = View.VISIBLE
        st.icon.visibility = View.GONE
    }

    /** 真正发起下载，带磁盘缓存 */
    private fun request(key: String, url: String, st: Holder) {
        // add returns false when the key is already loading, so only the first caller's Holder
        // receives the posted result.
        if (!inFlight.add(key)) return    // 已在队列中

        pool.execute {
            // 先尝试读磁盘缓存
            var bmp: Bitmap? = loadFromDisk(key)
            if (bmp == null) {
                bmp = download(url)
                if (bmp != null) saveToDisk(key, bmp)
            }
            inFlight.remove(key)

            if (bmp != null) {
                ThumbCache.memory.put(key, bmp)
                val final = bmp
                // post runs the update on the UI thread, since this lambda runs on a pool thread.
                st.thumb.post {
                    // tag 若已被回收复用过，跳过更新以免错配
                    if (st.thumb.tag == key) show(st, final)
                }
            }
        }
    }

    /**
     * inSampleSize 2 halves each side, so 4000x3000 decodes as 2000x1500. A network error, a
     * timeout or an undecodable body all yield null.
     */
    private fun download(url: String): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept", "image/*")
        val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
        val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    } catch (_: Exception) { null }

    /**
     * A missing or zero-length file counts as a miss. The saved bitmap is decoded at the size it
     * was saved at.
     */
    private fun loadFromDisk(key: String): Bitmap? {
        val f = File(diskDir, hash(key) + ".jpg")
        if (!f.exists() || f.length() == 0L) return null
        return runCatching {
            BitmapFactory.decodeFile(f.absolutePath)
        }.getOrNull()
    }

    /**
     * Write and compress failures are swallowed, leaving only the memory copy.
     */
    private fun saveToDisk(key: String, bmp: Bitmap) {
        val dir = diskDir
        runCatching {
            val f = File(dir, hash(key) + ".jpg")
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }

    /**
     * The 16 MD5 bytes become 32 lowercase hex characters, used as a filename-safe form of the
     * key.
     */
    private fun hash(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        val dig = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in dig) sb.append(String.format(Locale.US, "%02x", b))
        return sb.toString()
    }

    /** 同一文件视为同一 cacheKey：path+size+modified */
    private fun cacheKey(e: FsEntry) = e.path + "|" + e.size + "|" + (e.modified ?: "")

    class Holder(val thumb: ImageView, val icon: TextView, val name: TextView, val meta: TextView)

    private fun iconOf(e: FsEntry): String = if (e.isDir) "📁" else when (kindOf(e.name)) {
        "image" -> "🖼"; "video" -> "🎬"; "audio" -> "🎵"
        "zip" -> "🗜"; "text" -> "📝"; "office" -> "📊"; else -> "📄"
    }

    private fun metaOf(e: FsEntry): String {
        val p = if (e.isDir) "文件夹" else formatSize(e.size)
        // Keeps at most the first 19 characters and turns 'T' into a space; a blank result leaves
        // only the size or folder label.
        val m = e.modified?.let { runCatching { it.take(19).replace('T', ' ') }.getOrNull() }
        return if (!m.isNullOrBlank()) "$p · $m" else p
    }

    companion object {
        /** 仅图片 + 视频加载缩略图，其它走本地占位图标 */
        fun isThumbable(name: String): Boolean = kindOf(name) == "image" || kindOf(name) == "video"

        fun kindOf(name: String): String {
            // The text after the last dot, lowercased, so "a.tar.gz" gives "gz" and a name with no
            // dot gives "" and falls to "other".
            val e = name.substringAfterLast('.', "").lowercase(Locale.US)
            return when (e) {
                "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif" -> "image"
                "mp4", "mkv", "mov", "avi", "webm", "m4v", "ts", "3gp" -> "video"
                "mp3", "wav", "ogg", "m4a", "flac", "aac" -> "audio"
                "zip", "tar", "gz", "7z", "rar" -> "zip"
                "txt", "log", "md", "json", "xml", "csv", "yml", "yaml", "ini", "conf" -> "text"
                "doc", "docx", "xls", "xlsx", "ppt", "pptx" -> "office"
                else -> "other"
            }
        }

        fun formatSize(bytes: Long): String {
            // Zero and negative sizes both print as "0 B".
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var i = 0; var v = bytes.toDouble()
            // Divides until below 1024 or at TB, so 1536 gives "1.5 KB".
            while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
            return String.format(Locale.US, "%.1f %s", v, units[i])
        }
    }
}

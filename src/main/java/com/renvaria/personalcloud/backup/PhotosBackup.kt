/*
 * Lists the device's gallery media through MediaStore for backup. query gathers images, and videos
 * when asked, by calling queryCollection once per collection, then orders the merged list by the
 * seconds-level modification time. queryCollection reads one cursor row per item and builds a
 * MediaItem that carries a content URI and a year/month label taken from the best available
 * timestamp.
 */
package com.renvaria.personalcloud.backup

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PhotosBackup {

    /** 系统图库里所有照片(+可选视频),按修改时间升序 */
    fun query(context: Context, includeVideos: Boolean): List<MediaItem> {
        val list = mutableListOf<MediaItem>()
        list += queryCollection(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, isVideo = false)
        if (includeVideos) {
            list += queryCollection(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, isVideo = true)
        }
        // Sorting happens after merging, so images and videos interleave; sortedBy is stable, so
        // items with equal mtime keep images ahead of videos.
        return list.sortedBy { it.mtime }
    }

    private fun queryCollection(context: Context, collection: Uri, isVideo: Boolean): List<MediaItem> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.MIME_TYPE,
        )
        val out = mutableListOf<MediaItem>()
        // A null cursor from the resolver yields an empty list rather than an error, and use
        // closes the cursor even if a column lookup throws.
        context.contentResolver.query(collection, projection, null, null, null)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val modCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            // DATE_ADDED 是秒级 epoch;这里统一换算成毫秒,便于和毫秒级的 DATE_TAKEN 比较
            val addedCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val takenCol = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN) // 列可能不存在
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val fmt = SimpleDateFormat("yyyy/MM", Locale.US)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // Slashes are replaced so the name holds no path separator; a null display name
                // becomes file_ followed by the row id.
                val name = (c.getString(nameCol) ?: "file_$id").replace('/', '_')
                val addedMs = c.getLong(addedCol) * 1000L
                val taken = if (takenCol >= 0) c.getLong(takenCol) else 0L
                val modMs = c.getLong(modCol) * 1000L
                // 时间优先级:拍摄时间 > 文件修改时间 > 入库时间(秒→毫秒) > 当前时间(绝不回退到 0,
                // 否则会落到 1970/01 目录)
                val ts = if (taken > 0) taken else if (modMs > 0) modMs else if (addedMs > 0) addedMs else System.currentTimeMillis()
                // Worked case: DATE_TAKEN 0, DATE_MODIFIED 0 and DATE_ADDED 5 give addedMs 5000,
                // so ts is 5000 and month is formatted from that instant in the device's default
                // time zone.
                out += MediaItem(
                    id = id,
                    name = name,
                    size = c.getLong(sizeCol),
                    mtime = c.getLong(modCol), // mtime 保持秒级原值
                    uri = ContentUris.withAppendedId(collection, id),
                    yearMonth = fmt.format(Date(ts)),
                    mime = c.getString(mimeCol) ?: "application/octet-stream",
                    isVideo = isVideo,
                )
            }
        }
        return out
    }

    /** 是否需要传统存储权限(Android 12 及以下) */
    fun requiresLegacyStorage(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
}

/*
 * The process-wide in-memory thumbnail cache, keyed by FileListAdapter's cache key, so every list
 * screen shares the bitmaps already decoded. It is an LruCache sized in kilobytes to an eighth of
 * the heap.
 */
package com.renvaria.personalcloud.ui

import android.graphics.Bitmap
import android.util.LruCache

object ThumbCache {
    val memory: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
}

/*
 * Delegates to activity.loadBitmap for entry, so threading and decoding stay with that method.
 */
package com.renvaria.personalcloud.ui

import android.graphics.Bitmap

import com.renvaria.personalcloud.net.FsEntry

class ImageBitmapRequest(private val activity: FilesActivity, private val entry: FsEntry) {
    suspend fun execute(): Bitmap? {
        return activity.loadBitmap(entry)
    }
}

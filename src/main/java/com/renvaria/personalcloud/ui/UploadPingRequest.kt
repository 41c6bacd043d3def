/*
 * Checks base via activity.api.lanPing, exactly as LanPingRequest does.
 */
package com.renvaria.personalcloud.ui

class UploadPingRequest(private val activity: FilesActivity, private val base: String) {
    suspend fun execute(): Boolean {
        return activity.api.lanPing(base)
    }
}

/*
 * Returns activity.api.lanPing(base), with no dispatcher switch or error handling here.
 */
package com.renvaria.personalcloud.ui

class LanPingRequest(private val activity: FilesActivity, private val base: String) {
    suspend fun execute(): Boolean {
        return activity.api.lanPing(base)
    }
}

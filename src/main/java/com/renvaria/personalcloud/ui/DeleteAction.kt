/*
 * Removes the entry's path on the current node off the main thread, then reloads the listing.
 */
package com.renvaria.personalcloud.ui

import com.renvaria.personalcloud.net.FsEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteAction(private val activity: FilesActivity, private val entry: FsEntry) {
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                activity.api.remove(activity.nodeId, entry.path)
            }
            // Reached only if remove returned; failures surface as a status message.
            activity.load()
        } catch (e: Exception) {
            activity.status("删除失败：" + e.message)
        }
    }
}

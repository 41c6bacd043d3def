/*
 * Creates a folder on the IO dispatcher, then reloads the activity's listing.
 */
package com.renvaria.personalcloud.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MkdirAction(private val activity: FilesActivity, private val name: String) {
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                activity.api.mkdir(activity.nodeId, activity.path, name)
            }
            // Skipped when mkdir throws; the catch shows a prefixed status message instead.
            activity.load()
        } catch (e: Exception) {
            activity.status("创建失败：" + e.message)
        }
    }
}

/*
 * Fetches the listing for the activity's node and path, both read when execute runs.
 */
package com.renvaria.personalcloud.ui

import com.renvaria.personalcloud.net.FsListing

class ListingRequest(private val activity: FilesActivity) {
    suspend fun execute(): FsListing {
        return activity.api.list(activity.nodeId, activity.path)
    }
}

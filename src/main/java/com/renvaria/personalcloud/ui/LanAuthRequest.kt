/*
 * Fetches LAN auth data for the activity's current node id through its api.
 */
package com.renvaria.personalcloud.ui

import com.renvaria.personalcloud.net.LanAuth

class LanAuthRequest(private val activity: FilesActivity) {
    suspend fun execute(): LanAuth {
        return activity.api.lanAuth(activity.nodeId)
    }
}

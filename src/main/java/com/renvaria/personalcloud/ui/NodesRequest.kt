/*
 * Returns the node list from activity.api; errors propagate to the caller.
 */
package com.renvaria.personalcloud.ui

import com.renvaria.personalcloud.net.NasNode

class NodesRequest(private val activity: FilesActivity) {
    suspend fun execute(): List<NasNode> {
        return activity.api.nodes()
    }
}

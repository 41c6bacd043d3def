/*
 * Holds a node's id and status text plus provisioned and reachable flags.
 */
package com.renvaria.personalcloud.net

data class NasNode(
    val id: String,
    val status: String,
    val provisioned: Boolean,
    val reachable: Boolean,
)

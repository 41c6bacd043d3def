/*
 * Pairs a path with its FsEntry items and a free count; equality compares all three.
 */
package com.renvaria.personalcloud.net

data class FsListing(
    val path: String,
    val items: List<FsEntry>,
    val free: Long,
)

/*
 * Holds one item's name, path, directory flag, size and optional modified string.
 */
package com.renvaria.personalcloud.net

data class FsEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val modified: String?,
)

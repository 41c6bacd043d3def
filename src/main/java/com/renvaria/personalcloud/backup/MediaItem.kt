package com.renvaria.personalcloud.backup

import android.net.Uri

/** 一个待备份媒体项 */
data class MediaItem(
    val id: Long,
    val name: String,
    val size: Long,
    val mtime: Long,          // 修改时间
    val uri: Uri,
    val yearMonth: String,
    val mime: String,
    val isVideo: Boolean,
)

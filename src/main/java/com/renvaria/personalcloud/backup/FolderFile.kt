package com.renvaria.personalcloud.backup

import android.net.Uri

/** 用户指定文件夹内枚举出的一个文件（相对路径 + 文档 Uri） */
data class FolderFile(
    val rel: String,      // 相对根目录的路径，如 "sub/dir/a.png"
    val name: String,
    val size: Long,
    val mtime: Long,
    val uri: Uri,
)

/*
 * Lists the files under a folder tree chosen through the Storage Access Framework, giving each one
 * a slash-separated path relative to the root. The walk is depth-first and recursive. It skips
 * dot-named entries and stops once the output list reaches maxFiles. As a result, the list never
 * holds more than maxFiles entries.
 */
package com.renvaria.personalcloud.backup

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object FolderBackup {

    fun label(context: Context, treeUri: Uri): String =
        DocumentFile.fromTreeUri(context, treeUri)?.name?.takeIf { it.isNotBlank() } ?: "指定文件夹"

    /**
     * 递归枚举用户通过 SAF 选定的文件夹树，返回其中所有文件（相对路径 + Uri）。
     * 隐藏文件 / 隐藏目录（. 开头，如 .thumbnails、.Trash）跳过；过多时截断。
     */
    fun walk(context: Context, treeUri: Uri, maxFiles: Int = 20000): List<FolderFile> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        val out = ArrayList<FolderFile>()
        walkInto(root, "", out, maxFiles)
        return out
    }

    private fun walkInto(dir: DocumentFile, prefix: String, out: MutableList<FolderFile>, maxFiles: Int) {
        // Checked both here and per child so recursion stops as soon as the cap is hit.
        if (out.size >= maxFiles) return
        // A listing failure counts as an empty folder, so an unreadable subtree is silently
        // omitted.
        val children = try { dir.listFiles() } catch (e: Throwable) { emptyArray<DocumentFile>() }
        for (f in children) {
            if (out.size >= maxFiles) return
            val name = f.name ?: continue
            // A dot-named directory is skipped whole, including everything beneath it.
            if (name.startsWith(".")) continue
            // For example, prefix "sub" and name "a.png" give "sub/a.png"; at the root the name is
            // used alone.
            val rel = if (prefix.isEmpty()) name else "$prefix/$name"
            if (f.isDirectory) {
                walkInto(f, rel, out, maxFiles)
            } else if (f.isFile) {
                // Entries that are neither a directory nor a file are ignored.
                out += FolderFile(rel, name, f.length(), f.lastModified(), f.uri)
            }
        }
    }
}

package com.renvaria.personalcloud.ui

import android.net.Uri
import android.view.View

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Suppress("ktlint:standard:function-naming")
internal suspend fun FilesActivity.uploadAll(uris: List<Uri>) {
    var lanBase: String? = null
    var lanToken: String? = null
    try {
        val auth = withContext(Dispatchers.IO) { fetchLanAuth(this@uploadAll) }
        if (auth.available && auth.token.isNotBlank()) {
            // Use the first LAN base that answers.
            for (base in auth.bases) {
                if (withContext(Dispatchers.IO) { checkLanBase(this@uploadAll, base) }) {
                    lanBase = base
                    lanToken = auth.token
                    break
                }
            }
        }
    } catch (e: Exception) {}

    var ok = 0
    var fail = 0
    for ((i, uri) in uris.withIndex()) {
        if (uploadStopped) break
        while (uploadPaused && !uploadStopped) {
            delay(200)
        }
        if (uploadStopped) break
        val meta = queryMeta(uri)
        val startedAt = System.currentTimeMillis()
        status("${i + 1}/${uris.size}${meta.first}")
        runOnUiThread {
            binding.uploadProgress.visibility = View.VISIBLE
            binding.uploadProgress.progress = 0
        }
        val relativePath = (path.trimEnd(*charArrayOf()) + "/" + meta.first).trimStart(*charArrayOf())
        val reportProgress: (Long) -> Unit = { transferred: Long ->
            val progress = if (meta.second > 0) (transferred * 100 / meta.second).toInt().coerceIn(0, 100) else 0
            val elapsedSeconds = (System.currentTimeMillis() - startedAt) / 1000.0
            val speed = transferred.toDouble() / 1024.0 / 1024.0 / elapsedSeconds.coerceAtLeast(0.1)
            runOnUiThread {
                binding.uploadProgress.progress = progress
                binding.tvStatus.text = "${i + 1}/${uris.size}${meta.first}  $progress%  ${String.format(Locale.US, "", speed)}"
            }
        }
        try {
            val success = withContext(Dispatchers.IO) {
                val tokenValue = lanToken
                val baseValue = lanBase
                // Try the LAN route first, then fall back to the regular upload.
                if (baseValue != null && tokenValue != null) {
                    try {
                        contentResolver.openInputStream(uri)?.use { input ->
                            val uploaded = api.tusUpload(
                                baseValue, tokenValue, relativePath,
                                input, meta.second,
                                reportProgress,
                            ) { !uploadStopped && !uploadPaused }
                            if (uploaded) return@withContext true
                        }
                    } catch (e: IllegalStateException) {
                        if (e.message == "tus_exists") {
                            contentResolver.openInputStream(uri)?.use { input ->
                                if (api.uploadLan(baseValue, tokenValue, relativePath, input, meta.second)) return@withContext true
                            }
                        }
                    } catch (e: Exception) {}
                }
                contentResolver.openInputStream(uri)?.use { input ->
                    api.upload(nodeId, path, meta.first, input, meta.second) { reportProgress(it) }
                    return@withContext true
                }
                false
            }
            if (success) ok++ else fail++
        } catch (e: Exception) {
            if (uploadStopped || uploadPaused) break
            fail++
            status("${meta.first}${e.message}")
        }
    }
    binding.btnUpload.isEnabled = true
    binding.uploadProgress.visibility = View.GONE
    binding.rowUploadControls.visibility = View.GONE
    status(
        when {
            uploadStopped -> "已终止上传：成功 $ok$fail"
            uploadPaused -> "已暂停上传：成功 $ok，点「一键备份」或重新上传可续传"
            else -> "上传完成：成功 $ok$fail"
        },
    )
    load()
}

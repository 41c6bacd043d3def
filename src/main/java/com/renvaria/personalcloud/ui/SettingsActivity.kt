/*
 * Loads the saved preferences into the settings form, lets the user edit and save them, and shows
 * app version and signing details. On open it fills the form from Prefs, fills the about section,
 * and starts an asynchronous node fetch that feeds the node field's dropdown and the hint line.
 * The hint text view is shared by node loading, failure-list actions and save validation, so
 * whichever ran last sets its message. Saving writes every field back to Prefs, passes the
 * auto-backup switch to BackupScheduler, then closes the screen.
 */
package com.renvaria.personalcloud.ui

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.renvaria.personalcloud.backup.BackupScheduler
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.databinding.ActivitySettingsBinding
import com.renvaria.personalcloud.net.AuthException
import com.renvaria.personalcloud.net.NasApi
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页：
 *  - 服务器地址
 *  - 是否仅 Wi-Fi 备份
 *  - 是否备份视频及视频大小上限（MB）
 *  - 手机 → NAS 自动备份开关（加入/退出周期任务）
 *  - 节点（端点）编号：从接口拉取该账号下可用节点做下拉；也可手输
 *  - 允许不安全 TLS
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Created on first use, after the activity context exists.
     */
    internal val prefs by lazy { Prefs(this) }

    // 已拉取的节点编号列表（用于下拉）
    private var nodeIds: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 回显已保存的值
        binding.etServer.setText(prefs.serverUrl)
        binding.swWifi.isChecked = prefs.wifiOnly
        binding.swVideos.isChecked = prefs.includeVideos
        binding.etMaxVideo.setText(prefs.maxVideoMb.toString())
        binding.swAuto.isChecked = prefs.autoBackup
        binding.swInsecure.isChecked = prefs.allowInsecureTls
        // A blank saved node shows as an empty field.
        binding.etNode.setText(prefs.nodeId.ifBlank { "" })

        binding.btnSave.setOnClickListener { save() }
        binding.btnFailures.setOnClickListener { showFailures() }
        binding.btnBack.setOnClickListener { finish() }

        // 关于：显示本机实际版本号 + 证书签名 SHA-256
        fillAbout()

        // 异步拉取节点编号
        loadNodes()
    }

    // 显示版本号、包名、签名证书 SHA-256
    private fun fillAbout() {
        try {
            val pm = packageManager
            // From API level P the signing-certificate flag is used, and the older signatures flag
            // is used below that.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            else @Suppress("DEPRECATION") pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val vname = info.versionName
            val vcode = PackageInfoCompat.getLongVersionCode(info)
            binding.tvAboutVersion.text = "版本：$vname（$vcode）"
            binding.tvAboutPackage.text = "包名：$packageName"

            // 取证书并算 SHA-256；多签名取第一个
            val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With several signers only the first certificate is hashed.
                info.signingInfo?.apkContentsSigners?.firstOrNull()
            } else {
                @Suppress("DEPRECATION") info.signatures?.firstOrNull()
            }
            if (sig != null) {
                val md = MessageDigest.getInstance("SHA-256")
                // Each byte becomes two lowercase hex digits, so the 32-byte digest shows as 64
                // characters.
                val hex = md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
                // 分两行展示
                binding.tvAboutSign.text = "签名 SHA-256：\n$hex"
            } else {
                binding.tvAboutSign.text = "签名 SHA-256：未知"
            }
        } catch (e: Exception) {
            // Any failure while reading package info leaves the signature line untouched and shows
            // a fixed version text.
            binding.tvAboutVersion.text = "版本：1.4.1（23）"
            binding.tvAboutPackage.text = "包名：$packageName"
        }
    }

    // 从服务器拉取节点编号做下拉（需要已登录 token）
    private fun loadNodes() {
        // The coroutine is tied to the activity lifecycle. The network call runs on the IO
        // dispatcher, and the view updates run back on the main thread.
        lifecycleScope.launch {
            try {
                val nodes = withContext(Dispatchers.IO) {
                    NasApi(prefs.serverUrl, prefs.token, prefs.allowInsecureTls).nodes()
                }
                // Dropdown items keep the status in full-width parentheses, which save() later
                // strips to recover the id.
                nodeIds = nodes.map { "${it.id}（${it.status}）" }
                binding.etNode.setAdapter(
                    ArrayAdapter(this@SettingsActivity,
                        android.R.layout.simple_dropdown_item_1line, nodeIds)
                )
                // 显示节点数量与默认节点
                // When there are nodes, the hint shows the first node recorded by Prefs, or a
                // not-recorded note if it is blank.
                binding.tvNodeHint.text = if (nodes.isEmpty()) "该账号下暂无节点"
                    else "共 ${nodes.size} 个节点；默认沿用首次备份节点（${prefs.firstNodeId.ifBlank { "未记录" }}），留空=自动"
            } catch (e: AuthException) {
                // An auth failure is caught before the general Exception handler so it gets its
                // own message.
                binding.tvNodeHint.text = "登录已失效，请返回重新登录"
            } catch (e: Exception) {
                binding.tvNodeHint.text = "节点列表加载失败：${e.message}"
            }
        }
    }

    // 查看失败清单
    private fun showFailures() {
        val arr = prefs.failureList()
        if (arr.isEmpty()) {
            binding.tvNodeHint.text = "没有失败记录"
            return
        }
        val sb = StringBuilder()
        // At most 30 entries are listed, and each error text is cut to 40 characters.
        for (o in arr.take(30)) {
            val name = o.optString("name"); val n = o.optInt("count", 0)
            val err = o.optString("error").take(40)
            sb.append("$name（失败 $n 次）")
            if (err.isNotBlank()) sb.append("\n    $err")
            sb.append("\n")
        }
        // The total count is only appended when the list was truncated.
        if (arr.size > 30) sb.append("… 共 ${arr.size} 条")
        sb.append("\n日志文件：").append(prefs.failureLogPath())

        AlertDialog.Builder(this)
            .setTitle("上传失败清单（${arr.size}）")
            .setMessage(sb.toString())
            .setPositiveButton("关闭", null)
            .setNeutralButton("清除全部") { _, _ ->
                prefs.clearAllFailures()
                binding.tvNodeHint.text = "已清除失败记录"
            }
            .show()
    }

    private fun save() {
        val server = binding.etServer.text?.toString()?.trim().orEmpty()
        // A blank address stops the save before anything is written, and the screen stays open.
        if (server.isBlank()) { binding.tvNodeHint.text = "服务器地址不能为空"; return }

        // Trailing slashes are removed, so an address ending in two slashes is stored without
        // either.
        prefs.serverUrl = server.trimEnd('/')
        prefs.wifiOnly = binding.swWifi.isChecked
        prefs.includeVideos = binding.swVideos.isChecked
        // Empty or non-numeric input falls back to 100, so "abc" gives 100 and "250" gives 250.
        prefs.maxVideoMb = binding.etMaxVideo.text?.toString()?.trim()?.toIntOrNull() ?: 100
        prefs.allowInsecureTls = binding.swInsecure.isChecked

        // 节点编号：从下拉项取"id（status）"里的 id，或手输；空=自动
        val nodeRaw = binding.etNode.text?.toString()?.trim().orEmpty()
        // Text before the first full-width parenthesis is taken as the id, so "abc（x）" gives "abc"
        // and typed text without one is kept whole. The auto-select label maps to null.
        val nodeId = nodeRaw.substringBefore("（").let { if (it == "自动选择") null else it }
        // Null or empty is stored as an empty string, meaning no fixed node.
        prefs.nodeId = nodeId ?: ""

        // 自动备份：落定周期任务
        val auto = binding.swAuto.isChecked
        prefs.autoBackup = auto
        // Called on every save with the current switch state, whether or not it changed.
        BackupScheduler.scheduleAuto(this, auto)

        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        finish()
    }
}

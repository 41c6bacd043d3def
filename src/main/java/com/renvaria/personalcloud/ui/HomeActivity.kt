/*
 * Home screen for the personal cloud backup: it sends users who are not logged in to
 * LoginActivity, binds the backup checkboxes to Prefs, and starts a backup through
 * BackupScheduler. A backup request passes through the permission launcher and then startBackup,
 * which checks that something is selected, that a folder is chosen and what network is in use
 * before enqueuing. Prefs is the only store this screen shares with the rest of the app. Progress
 * reaches the UI only through the WorkManager LiveData observed in observeWork, so the buttons
 * change the work and the observer redraws the screen.
 */
package com.renvaria.personalcloud.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvaria.personalcloud.backup.BackupScheduler
import com.renvaria.personalcloud.backup.BackupWorker
import com.renvaria.personalcloud.backup.FolderBackup
import com.renvaria.personalcloud.data.LedgerDb
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.databinding.ActivityHomeBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面：备份开关、文件夹选择、一键备份、浏览文件、退出登录。
 * 备份在后台执行，进度通过 WorkManager 反映到这里的进度条与文字。
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding
    /**
     * Lazy, so Prefs is first built on use in onCreate or later, when the activity already has a
     * context.
     */
    private val prefs by lazy { Prefs(this) }

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val denied = result.filterValues { !it }.keys
            // Example: if only READ_CONTACTS is refused, denied is {READ_CONTACTS}; the toast
            // shows and the backup still starts, and the items without permission are skipped.
            if (denied.isNotEmpty()) {
                toast("部分权限被拒绝，相关的备份项将被跳过")
            }
            // Runs whatever the outcome, so the backup always continues after the permission
            // dialog.
            startBackup()
        }

    /**
     * The uri is null when the user cancels the picker, and nothing changes in that case.
     */
    private val folderPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri == null) return@registerForActivityResult
            // Persisting read access lets later runs read the tree after a restart; a
            // SecurityException is swallowed and the uri is stored anyway.
            try {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) {
            }
            // Choosing a folder also turns folder backup on, so one pick is enough to include it.
            prefs.folderUri = uri.toString()
            prefs.folderLabel = FolderBackup.label(this, uri)
            prefs.backupFolder = true
            // This fires the cbFolder listener, which writes the same true value to prefs again.
            binding.cbFolder.isChecked = true
            refreshFolderLabel()
            toast("已选择文件夹：${prefs.folderLabel}")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The login gate runs before any listener is attached, and return stops the rest of
        // onCreate once finish is called.
        if (!prefs.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // 初始化复选框勾选状态
        binding.cbContacts.isChecked = prefs.backupContacts
        binding.cbPhotos.isChecked = prefs.backupPhotos
        binding.cbFolder.isChecked = prefs.backupFolder
        binding.cbVideos.isChecked = prefs.includeVideos
        refreshFolderLabel()

        binding.cbContacts.setOnCheckedChangeListener { _, c -> prefs.backupContacts = c }
        binding.cbPhotos.setOnCheckedChangeListener { _, c -> prefs.backupPhotos = c }
        binding.cbFolder.setOnCheckedChangeListener { _, c -> prefs.backupFolder = c }
        binding.cbVideos.setOnCheckedChangeListener { _, c -> prefs.includeVideos = c }

        binding.btnPickFolder.setOnClickListener { folderPicker.launch(null) }
        binding.btnBackup.setOnClickListener { ensurePermissionsThenBackup() }
        binding.btnBrowse.setOnClickListener { startActivity(Intent(this, FilesActivity::class.java)) }
        // Pause and stop both cancel the same scheduled work and differ only in the UI: stop also
        // resets the progress bar, and both rely on the ledger to resume.
        binding.btnBackupPause.setOnClickListener {
            BackupScheduler.cancel(this)
            binding.rowBackupControls.visibility = View.GONE
            binding.tvProgress.text = "已暂停（点「一键备份」从当前进度继续）"
            toast("已暂停备份")
        }
        binding.btnBackupStop.setOnClickListener {
            BackupScheduler.cancel(this)
            binding.rowBackupControls.visibility = View.GONE
            binding.progressBar.isIndeterminate = false
            binding.progressBar.progress = 0
            binding.tvProgress.text = "已终止（再次点「一键备份」会从台账继续）"
            toast("已终止备份")
        }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnLogout.setOnClickListener {
            prefs.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // Observed once here; the LiveData is tied to this activity's lifecycle.
        observeWork()
    }

    /**
     * The login check is repeated on every resume, so a logged-out state leads to LoginActivity
     * even when this screen is not recreated.
     */
    override fun onResume() {
        super.onResume()
        if (!prefs.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // Status and folder label are rebuilt on each resume so values changed on other screens
        // show up.
        refreshStatus()
        refreshFolderLabel()
    }

    private fun refreshStatus() {
        binding.tvAccount.text = "账号：" + prefs.username.ifBlank { "-" }
        binding.tvNode.text = "节点：" + prefs.nodeId.ifBlank { "自动选择" }
        // lastBackupAt is epoch milliseconds, and 0 means no backup yet; the summary goes on a
        // second line under the time.
        binding.tvLastBackup.text = if (prefs.lastBackupAt > 0) {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            "上次备份：" + fmt.format(Date(prefs.lastBackupAt)) + "\n" + prefs.lastSummary
        } else "尚未备份"

        // The ledger count is read on the IO dispatcher; lifecycleScope resumes on the main thread
        // to set the text and cancels the coroutine when the activity is destroyed.
        lifecycleScope.launch {
            val count = withContext(Dispatchers.IO) {
                LedgerDb(applicationContext).count()
            }
            binding.tvLedger.text = "增量台账：$count 个已备份文件"
        }
    }

    private fun refreshFolderLabel() {
        // When the saved label is blank, the raw URI string is shown instead.
        binding.tvFolderPath.text = if (prefs.folderUri.isBlank()) "未选择文件夹"
        else "文件夹：" + prefs.folderLabel.ifBlank { prefs.folderUri }
    }

    /**
     * Only permissions the selected items need are collected, so an empty list skips the system
     * dialog.
     */
    private fun ensurePermissionsThenBackup() {
        val perms = mutableListOf<String>()
        if (prefs.backupContacts &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.READ_CONTACTS
        }
        if (prefs.backupPhotos) {
            // On API 33+ the media permissions are added without a grant check, and video is added
            // only when videos are included; older releases request READ_EXTERNAL_STORAGE only if
            // it is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms += Manifest.permission.READ_MEDIA_IMAGES
                if (prefs.includeVideos) perms += Manifest.permission.READ_MEDIA_VIDEO
            } else if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                perms += Manifest.permission.READ_EXTERNAL_STORAGE
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        // With permissions to ask for, startBackup is reached from the launcher callback instead
        // of here.
        if (perms.isEmpty()) startBackup() else permissionLauncher.launch(perms.toTypedArray())
    }

    /** 当前是否为非计费网络（已连 Wi-Fi 等） */
    private fun onUnmeteredNetwork(): Boolean {
        // Both NOT_METERED and INTERNET are required; with no active network or no capabilities
        // the result is false, so being offline counts as not on Wi-Fi.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun startBackup() {
        // Checks run in a fixed order: some item selected, then a folder chosen if folder backup
        // is on, then the network.
        if (!prefs.backupContacts && !prefs.backupPhotos && !prefs.backupFolder) {
            toast("请至少勾选一项备份内容")
            return
        }
        if (prefs.backupFolder && prefs.folderUri.isBlank()) {
            toast("请先选择要备份的文件夹")
            return
        }
        if (prefs.wifiOnly && !onUnmeteredNetwork()) {
            // The positive button calls enqueueNow with true, the path its toast names as using
            // mobile data; the neutral button opens settings and the negative one only closes the
            // dialog.
            AlertDialog.Builder(this)
                .setTitle("当前是移动网络")
                .setMessage(
                    "已开启「仅在 Wi-Fi 下备份」。\n\n" +
                        "可以临时用移动数据继续本次备份，或先连接 Wi-Fi。"
                )
                .setPositiveButton("用移动数据继续") { _, _ ->
                    BackupScheduler.enqueueNow(this, true)
                    toast("已用移动数据开始备份")
                }
                .setNeutralButton("去设置关闭限制") { _, _ ->
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
                .setNegativeButton("取消", null)
                .show()
            // This return keeps the default enqueue below from also running while the dialog is
            // open.
            return
        }
        BackupScheduler.enqueueNow(this)
        toast("已开始备份，可在通知栏查看进度")
    }

    private fun observeWork() {
        val wm = WorkManager.getInstance(this)
        // The observer reads the unique work named here; if no work exists under this name the
        // list is empty and the screen shows idle.
        wm.getWorkInfosForUniqueWorkLiveData(BackupWorker.WORK_NAME)
            .observe(this) { infos ->
                // 优先展示 RUNNING > ENQUEUED/BLOCKED > 最近一条
                val info = infos?.filter { it.state == WorkInfo.State.RUNNING }?.lastOrNull()
                    ?: infos?.filter {
                        // Example: infos of [SUCCEEDED, ENQUEUED] picks the ENQUEUED entry; only
                        // when nothing is running or waiting is the last entry shown.
                        it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED
                    }?.lastOrNull()
                    ?: infos?.lastOrNull()
                    ?: run {
                        // With a null or empty list the screen resets to idle and the observer
                        // returns early.
                        binding.progressBar.isIndeterminate = false
                        binding.progressBar.progress = 0
                        binding.tvProgress.text = "空闲"
                        binding.btnBackup.isEnabled = true
                        return@observe
                    }
                when (info.state) {
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> {
                        binding.rowBackupControls.visibility = View.GONE
                        binding.btnBackup.isEnabled = true
                        binding.progressBar.isIndeterminate = true
                        // The waiting text is chosen from the network state at the moment the
                        // update arrives.
                        binding.tvProgress.text = if (prefs.wifiOnly && !onUnmeteredNetwork()) {
                            "等待 Wi-Fi（当前为移动数据，可点「一键备份」临时用流量）"
                        } else {
                            "已排队继续（点「一键备份」可立即开始）"
                        }
                    }
                    WorkInfo.State.RUNNING -> {
                        // The screen stays on while work runs; the SUCCEEDED, FAILED and CANCELLED
                        // branches clear the flag.
                        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        binding.btnBackup.isEnabled = false
                        binding.rowBackupControls.visibility = View.VISIBLE
                        // The worker reports progress under the keys phase, done, total and
                        // current; a missing key falls back to an empty string or 0.
                        val phase = info.progress.getString(BackupWorker.KEY_PHASE) ?: ""
                        val done = info.progress.getInt(BackupWorker.KEY_DONE, 0)
                        val total = info.progress.getInt(BackupWorker.KEY_TOTAL, 0)
                        val current = info.progress.getString(BackupWorker.KEY_CURRENT) ?: ""
                        if (total > 0) {
                            binding.progressBar.isIndeterminate = false
                            binding.progressBar.max = 100
                            // Integer percent: done=37 and total=120 give 3700/120 = 30; when
                            // total is 0 the bar goes indeterminate, which also avoids dividing by
                            // zero.
                            binding.progressBar.progress = done * 100 / total
                            binding.tvProgress.text = "$phase $done/$total · $current"
                        } else {
                            binding.progressBar.isIndeterminate = true
                            binding.tvProgress.text = "$phase · $current"
                        }
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        binding.rowBackupControls.visibility = View.GONE
                        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        binding.btnBackup.isEnabled = true
                        binding.progressBar.isIndeterminate = false
                        binding.progressBar.progress = 100
                        val summary = info.outputData.getString(BackupWorker.KEY_SUMMARY) ?: ""
                        binding.tvProgress.text = "完成：" + summary.ifBlank { "备份完成" }
                        // Refreshing here updates the last-backup time and the ledger count once
                        // the work has finished.
                        refreshStatus()
                    }
                    WorkInfo.State.FAILED -> {
                        binding.rowBackupControls.visibility = View.GONE
                        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        binding.btnBackup.isEnabled = true
                        binding.progressBar.isIndeterminate = false
                        binding.progressBar.progress = 0
                        // The worker's error message is used when present; otherwise a general
                        // hint about the server and login is shown.
                        binding.tvProgress.text = info.outputData.getString(BackupWorker.KEY_ERROR)
                            ?: "备份失败，请检查服务器与登录状态"
                        refreshStatus()
                    }
                    WorkInfo.State.CANCELLED -> {
                        binding.rowBackupControls.visibility = View.GONE
                        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        binding.btnBackup.isEnabled = true
                        binding.progressBar.isIndeterminate = false
                        binding.tvProgress.text = "已取消"
                    }
                }
            }
    }

    /**
     * Short toast, used for all messages on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

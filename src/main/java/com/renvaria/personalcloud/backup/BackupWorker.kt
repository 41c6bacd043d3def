/*
 * Runs one bounded round of backup as WorkManager work and maps how it ends onto WorkManager
 * results. Login, selected content and network are checked in that order, then the worker goes
 * foreground, holds a partial wake lock and passes the options and time budget to BackupEngine.
 * Each engine progress callback is published with setProgress and may refresh the same
 * notification. Every outcome is written to Prefs.lastSummary for the UI, and the wake lock is
 * released in finally.
 */
package com.renvaria.personalcloud.backup

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renvaria.personalcloud.App
import com.renvaria.personalcloud.R
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.net.ApiException
import com.renvaria.personalcloud.net.AuthException
import com.renvaria.personalcloud.ui.HomeActivity
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 备份任务（前台服务：CoroutineWorker + setForeground 显示进度通知）。
 *
 *  - 每轮工作有【时间预算】（8 分钟）。到点就主动收尾并返回 retry()，由 WorkManager 调度下一轮。
 *  - 本轮持有唤醒锁，结束时释放。
 *  - 通知节流（最多 ~2.5Hz）。
 *  - 唤醒锁释放包 runCatching，异常不外抛。
 */
class BackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Keys for the progress data and the result data this worker publishes.
     */
    companion object {
        const val KEY_PHASE = "phase"
        const val KEY_DONE = "done"
        const val KEY_TOTAL = "total"
        const val KEY_CURRENT = "current"
        const val KEY_SUMMARY = "summary"
        const val KEY_UPLOADED = "uploaded"
        const val KEY_SKIPPED = "skipped"
        const val KEY_FAILED = "failed"
        const val KEY_ERROR = "error"
        /** Input: true when the user chose to go on over mobile data, so the Wi-Fi-only check passes. */
        const val KEY_IGNORE_WIFI = "ignore_wifi"

        // 单轮时间预算（毫秒）：8 分钟
        private const val BATCH_BUDGET_MS = 8 * 60 * 1000L
        /**
         * setForeground and maybeUpdateNotification both post under this id, so each update
         * replaces one notification instead of adding another.
         */
        const val NOTIFY_ID = 2001
        const val WORK_NAME = "personal_cloud_backup"
    }

    private val prefs = Prefs(applicationContext)
    /**
     * Time of the last posted notification, used only for throttling; it starts at 0, so the first
     * progress update is always shown.
     */
    private var lastNotifyAt = 0L

    override suspend fun doWork(): Result {
        // Failure rather than retry, since rescheduling cannot fix a missing login.
        if (!prefs.isLoggedIn) return Result.failure(workDataOf(KEY_ERROR to "尚未登录"))
        val opts = BackupEngine.Options(
            contacts = prefs.backupContacts,
            photos = prefs.backupPhotos,
            folder = prefs.backupFolder
        )
        if (!opts.contacts && !opts.photos && !opts.folder) {
            return Result.failure(workDataOf(KEY_ERROR to "请至少选择一项备份内容"))
        }

        // 仅 Wi-Fi 时，若当前是计费网络（如移动数据）则本轮直接退出并调度重试；用户选了「用移动数据继续」时放行
        if (prefs.wifiOnly && !inputData.getBoolean(KEY_IGNORE_WIFI, false) && !isUnmetered()) {
            // Returned before setForeground, so a round that waits for Wi-Fi never shows a
            // notification.
            prefs.lastSummary = "等待 Wi-Fi（当前为计费网络，恢复 Wi-Fi 后自动继续）"
            return Result.retry()
        }

        // 立即进入前台服务，显示准备中的通知
        setForeground(foreground("准备备份…", 0, 0, true))

        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PersonalCloud:backup")
        // A non-counted lock is fully freed by one release, however often it was acquired.
        wakeLock.setReferenceCounted(false)
        // The timeout caps the hold if finally never runs; normally the lock is released well
        // before it, given the 8-minute budget.
        wakeLock.acquire(6 * 60 * 60 * 1000L)

        return try {
            val engine = BackupEngine(applicationContext, prefs)
            // The engine calls this for each progress step; callers observing the work read the
            // same data via setProgress.
            val summary = engine.run(opts, BATCH_BUDGET_MS) { p ->
                setProgress(
                    workDataOf(
                        KEY_PHASE to p.phase,
                        KEY_DONE to p.done,
                        KEY_TOTAL to p.total,
                        KEY_CURRENT to p.current
                    )
                )
                maybeUpdateNotification(p)
            }
            // The last backup time is recorded even when the round stopped on its budget.
            prefs.lastBackupAt = System.currentTimeMillis()
            prefs.lastSummary = summary.detail
            setForeground(
                foreground(if (summary.stopped) "本轮结束，继续排队" else "备份完成", 100, 100, false)
            )
            // stopped means the budget ran out with items left, so retry lets WorkManager start
            // the next round.
            if (summary.stopped) {
                // 达到时间预算：仍有新项待上传——交给调度继续
                return Result.retry()
            }
            Result.success(
                workDataOf(
                    KEY_SUMMARY to summary.detail,
                    KEY_UPLOADED to summary.uploaded,
                    KEY_SKIPPED to summary.skipped,
                    KEY_FAILED to summary.failed
                )
            )
        } catch (_: CancellationException) {
            // 用户暂停/终止（cancel）：工作已取消、不再继续；被系统停止：标记暂停并交由调度重试
            prefs.lastSummary = if (stopReason == WorkInfo.STOP_REASON_CANCELLED_BY_APP) {
                "备份已手动停止（点「一键备份」从台账继续）"
            } else {
                "备份被系统暂停，已排队继续"
            }
            // Catching cancellation here turns a system stop into a retry; cancelled work ignores it.
            Result.retry()
        } catch (e: AuthException) {
            // 登录失效：不重试，提示用户重新登录
            prefs.lastSummary = "登录已失效，请重新登录"
            // Caught before the generic Exception branch, so an auth error is never treated as
            // transient.
            Result.failure(workDataOf(KEY_ERROR to "登录已失效，请重新登录"))
        } catch (e: Exception) {
            // Only IO and API errors count as temporary; any other exception ends the work as
            // failure.
            val transient = e is IOException || e is ApiException
            prefs.lastSummary = if (transient) {
                "网络/服务端暂时不可用，" + (e.message ?: "已排队重试")
            } else {
                "备份失败：" + e.message
            }
            if (transient) Result.retry()
            else Result.failure(workDataOf(KEY_ERROR to (e.message ?: "备份失败")))
        } finally {
            // runCatching keeps a release error from replacing the Result already chosen.
            runCatching { if (wakeLock.isHeld) wakeLock.release() }
        }
    }

    /** 当前网络是否为不计费且可联网。 */
    private fun isUnmetered(): Boolean {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as metered, so Wi-Fi-only rounds retry.
        val n = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun maybeUpdateNotification(p: BackupEngine.Progress) {
        val now = System.currentTimeMillis()
        // With a post at t=1000 ms, an update at 1300 is dropped and one at 1400 is posted; the
        // final update with done == total is always posted.
        if (now - lastNotifyAt < 400L && p.done != p.total) return // 最多 ~2.5Hz
        lastNotifyAt = now
        // Integer percent, e.g. done 3, total 8 gives 300/8 = 37; total 0 shows an indeterminate
        // bar.
        val pct = if (p.total > 0) (p.done * 100) / p.total else 0
        val text = if (p.total > 0) "${p.phase} ${p.done}/${p.total} · ${p.current}"
        else "${p.phase} · ${p.current}"
        applicationContext.getSystemService(NotificationManager::class.java)
            .notify(NOTIFY_ID, foreground(text, pct, 100, p.total <= 0).notification)
    }

    private fun foreground(text: String, progress: Int, max: Int, indeterminate: Boolean): ForegroundInfo {
        // Fixed request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent to HomeActivity.
        val openPi = PendingIntent.getActivity(
            applicationContext, 0, Intent(applicationContext, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(applicationContext, App.CHANNEL_BACKUP)
            .setSmallIcon(R.drawable.ic_cloud)
            .setContentTitle("个人云盘 · 备份中")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(max, progress, indeterminate)
            .setContentIntent(openPi)
            .build()
        // From Android Q the foreground service type is passed as data sync; older versions take
        // no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFY_ID, notification)
        }
    }
}

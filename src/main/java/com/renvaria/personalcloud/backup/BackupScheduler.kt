/*
 * Runs BackupWorker through WorkManager under two unique work names: a one-off run that needs any
 * network connection, and a daily periodic run that also waits for a battery that is not low.
 * cancel stops only the one-off run; the periodic run is stopped by scheduleAuto with enabled set
 * to false.
 */
package com.renvaria.personalcloud.backup

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

object BackupScheduler {

    /** Немедленный бэкап. */
    fun enqueueNow(context: Context, ignoreWifi: Boolean = false) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val req = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
            .addTag(BackupWorker.WORK_NAME)
            .setInputData(workDataOf(BackupWorker.KEY_IGNORE_WIFI to ignoreWifi))
            .build()
        // REPLACE cancels any pending or running one-off backup with this name and starts this
        // request instead, so repeated taps never queue duplicates.
        WorkManager.getInstance(context).enqueueUniqueWork(
            BackupWorker.WORK_NAME, ExistingWorkPolicy.REPLACE, req
        )
    }

    /** Отмена выполнения. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(BackupWorker.WORK_NAME)
    }

    /** Авто-бэкап раз в сутки: нужен интернет и не низкий заряд батареи. */
    fun scheduleAuto(context: Context, enabled: Boolean) {
        val wm = WorkManager.getInstance(context)
        if (!enabled) {
            wm.cancelUniqueWork("personal_cloud_backup_auto")
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        val req = PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.DAYS)
            .setConstraints(constraints)
            .build()
        // KEEP leaves an existing schedule untouched, so repeat calls do not reset the daily
        // timer, and changed constraints take effect only after a disable.
        wm.enqueueUniquePeriodicWork(
            "personal_cloud_backup_auto", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }
}

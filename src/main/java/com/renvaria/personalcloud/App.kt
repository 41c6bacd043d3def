/*
 * Creates the silent backup notification channel once the app process starts, so notifications
 * posted under CHANNEL_BACKUP always have a channel.
 */
package com.renvaria.personalcloud

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val ch = NotificationChannel(
            CHANNEL_BACKUP,
            getString(R.string.channel_backup),
            NotificationManager.IMPORTANCE_LOW // тихий канал — без звука и попапа
        ).apply { description = getString(R.string.channel_backup_desc) }
        // Re-creating a channel with an existing id only updates its name and description, so this
        // can run on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_BACKUP = "backup"
    }
}

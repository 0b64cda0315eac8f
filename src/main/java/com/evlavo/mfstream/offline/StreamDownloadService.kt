/*
 * Foreground service that receives add and remove commands and runs them on the shared manager
 * from Downloads. It shows a progress notification on the downloads channel at the default update
 * interval. It supplies a platform job scheduler with a fixed job id so that work can resume once
 * requirements are met again.
 */
package com.evlavo.mfstream.offline

import android.app.Notification
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import com.evlavo.mfstream.R

@OptIn(UnstableApi::class)
class StreamDownloadService : DownloadService(
    Downloads.FG_NOTIFICATION_ID,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    Downloads.CHANNEL_ID,
    R.string.download_channel_name,
    0,
) {
    private lateinit var notificationHelper: DownloadNotificationHelper

    override fun onCreate() {
        super.onCreate()
        // Created in onCreate because the helper needs a live context, and
        // getForegroundNotification relies on it being set.
        notificationHelper = DownloadNotificationHelper(this, Downloads.CHANNEL_ID)
    }

    /**
     * Returns the process-wide manager, so the service and the UI see the same downloads.
     */
    override fun getDownloadManager(): DownloadManager = Downloads.manager(this)

    override fun getScheduler(): Scheduler = PlatformScheduler(this, Downloads.JOB_ID)

    override fun getForegroundNotification(
        downloads: MutableList<Download>, notMetRequirements: Int,
    ): Notification = notificationHelper.buildProgressNotification(
        this,
        android.R.drawable.stat_sys_download,
        null,
        null,
        downloads,
        notMetRequirements,
    )
}

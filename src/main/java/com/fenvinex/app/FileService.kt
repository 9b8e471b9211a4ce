package com.fenvinex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Keeps the process in the foreground while [PhoneFiles] moves files, with a progress
 * notification. It runs exactly as long as PhoneFiles is busy.
 */
class FileService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val job = PhoneFiles.state.value as? FilesState.Working
        val n = build(this, job?.board, job?.sending ?: true, 0, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, n)
        }
        running = this
        // A job that ended before the service came up found nothing to stop: it stops here.
        if (!PhoneFiles.busy) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FenviNexFiles"
        private const val CHANNEL = "files_progress"
        private const val ID = 3

        @Volatile private var running: FileService? = null
        /** Percent last shown, so each step is posted once. */
        @Volatile private var shown = -1

        fun start(context: Context) {
            shown = -1
            // A transfer the system will not let run in the foreground still runs.
            try {
                context.startForegroundService(Intent(context, FileService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "file service not started", e)
            }
        }

        /** Safe when not running. */
        fun stop(context: Context) {
            if (running != null) context.stopService(Intent(context, FileService::class.java))
        }

        fun progress(context: Context, board: String, sending: Boolean, done: Long, total: Long) {
            if (running == null) return
            val percent = if (total > 0) (done * 100 / total).toInt() else 0
            if (percent == shown) return
            shown = percent
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            runCatching { nm.notify(ID, build(context, board, sending, done, total)) }
        }

        private fun build(context: Context, board: String?, sending: Boolean, done: Long, total: Long): Notification {
            // Creating an existing channel again changes nothing.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.files_channel_progress),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            return Notification.Builder(context, CHANNEL)
                .setSmallIcon(if (sending) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(if (sending) R.string.files_sending else R.string.files_receiving))
                .setContentText(board)
                // Per mille of the bytes, so sizes above Int range still fit.
                .setProgress(1000, if (total > 0) (done * 1000 / total).toInt() else 0, total <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }
    }
}

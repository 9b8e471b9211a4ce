package com.fenvinex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews

/**
 * The foreground service of a cast. It turns the screen-capture consent into the
 * MediaProjection, hands that to [CastController], and reports the projection's end back. Its
 * notification says what is cast, the cast's sound and the board volume, with Stop and the
 * board volume's minus and plus.
 */
class CastService : Service() {
    private var projection: MediaProjection? = null
    /** The cast is paused on the board while Android holds the capture back. */
    private var paused = false
    private var note = SoundNote.NONE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null) {
            // The notification's buttons; a service that is not casting has nothing to act on.
            if (running !== this) { stopSelf(); return START_NOT_STICKY }
            when (action) {
                ACTION_STOP -> CastController.stopCasting()
                ACTION_LOUDER -> BoardVolume.up()
                ACTION_SOFTER -> BoardVolume.down()
            }
            return START_NOT_STICKY
        }
        paused = false
        note = CastController.soundNote.value
        // Android 10+ needs the type, and Android 14 the foreground state before the projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(ID, build())
        }
        running = this
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val p = data?.let {
            getSystemService(MediaProjectionManager::class.java)
                .getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), it)
        }
        if (p == null) {
            Log.w(TAG, "no screen capture from the consent: the cast does not start")
            stop(this)
            return START_NOT_STICKY
        }
        projection = p
        // Registered before the capture starts, as Android 14 requires. Only the current
        // projection of a running service reports its end.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (running === this@CastService && projection === p) CastController.onProjectionStopped()
            }
        }, CastController.main)
        CastController.startCasting(p, DeviceInfo.densityDpi(this))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        projection = null
        super.onDestroy()
    }

    private fun refresh() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        runCatching { nm.notify(ID, build()) }
    }

    private fun build(): Notification {
        channel(this)
        val text = if (paused) {
            getString(R.string.cast_paused)
        } else {
            val line = getString(R.string.notification_casting) + " · " +
                getString(R.string.notification_board_sound) + " " + BoardVolume.percent.value + " %"
            noteText(note)?.let { line + "\n" + getString(it) } ?: line
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_cast)
            .setCustomContentView(views(R.layout.notification_cast_small, text))
            .setCustomBigContentView(views(R.layout.notification_cast, text))
            .setContentIntent(openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun views(layout: Int, text: String) = RemoteViews(packageName, layout).apply {
        setTextViewText(R.id.cast_text, text)
        setOnClickPendingIntent(R.id.cast_stop, tap(ACTION_STOP))
        setOnClickPendingIntent(R.id.cast_volume_down, tap(ACTION_SOFTER))
        setOnClickPendingIntent(R.id.cast_volume_up, tap(ACTION_LOUDER))
    }

    /** A button's tap comes back to this service as [action]. */
    private fun tap(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(), Intent(this, CastService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        private const val TAG = "FenviNexCast"
        private const val CHANNEL = "cast"
        private const val ID = 1
        /** The note left after a cast: paused or stopped by the board. */
        private const val NOTE_ID = 2
        private const val EXTRA_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"
        private const val ACTION_STOP = "com.fenvinex.app.CAST_STOP"
        private const val ACTION_LOUDER = "com.fenvinex.app.BOARD_LOUDER"
        private const val ACTION_SOFTER = "com.fenvinex.app.BOARD_SOFTER"

        /** The service while it casts or holds a paused cast; null otherwise. */
        @Volatile private var running: CastService? = null

        /** Start a cast with the screen-capture consent's result. */
        fun start(context: Context, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, CastService::class.java)
                    .putExtra(EXTRA_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data),
            )
        }

        /** Safe when not running. */
        fun stop(context: Context) {
            // Cleared at once, so the end of a projection stopped on purpose is not reported.
            running = null
            context.stopService(Intent(context, CastService::class.java))
        }

        /** Keep the service and its notification for a cast paused on the board. False when
         *  the service is not running. */
        fun pause(context: Context): Boolean {
            val s = running ?: return false
            s.projection = null
            s.paused = true
            s.refresh()
            return true
        }

        fun showSoundNote(context: Context, note: SoundNote) {
            val s = running ?: return
            s.note = note
            s.refresh()
        }

        fun showPaused(context: Context) = showNote(context, R.string.cast_paused)

        fun hidePaused(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTE_ID)
        }

        fun showStoppedByBoard(context: Context) = showNote(context, R.string.cast_stopped_by_board)

        private fun showNote(context: Context, text: Int) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            channel(context)
            val n = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cast)
                .setContentTitle(context.getString(text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .build()
            runCatching { nm.notify(NOTE_ID, n) }
        }

        /** Creating an existing channel again changes nothing. */
        private fun channel(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.notification_casting), NotificationManager.IMPORTANCE_LOW),
            )
        }

        private fun openApp(context: Context): PendingIntent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            }

        private fun noteText(note: SoundNote): Int? = when (note) {
            SoundNote.NONE -> null
            SoundNote.ON_BOARD -> R.string.sound_on_board
            SoundNote.OTHER_SOURCE -> R.string.sound_other_source
            SoundNote.NO_PERMISSION -> R.string.sound_no_permission
            SoundNote.UNSUPPORTED -> R.string.sound_unsupported
            SoundNote.APP_BLOCKED -> R.string.sound_app_blocked_short
            SoundNote.ALSO_ON_PHONE -> R.string.sound_also_on_phone
            SoundNote.FAILED -> R.string.sound_failed
        }
    }
}

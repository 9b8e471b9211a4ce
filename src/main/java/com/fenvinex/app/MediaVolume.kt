package com.fenvinex.app

import android.content.Context
import android.media.AudioManager

/**
 * The phone's music stream, as [SoundGuard] sees it. A mute made here is remembered until it is
 * undone, so one left behind by a cast that died with the app is lifted at the next start.
 */
class MediaVolume(context: Context) : SoundGuard.PhoneVolume {
    private val app = context.applicationContext
    private val audio = app.getSystemService(AudioManager::class.java)

    override fun mute(): Boolean {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        val muted = isMuted()
        if (muted) prefs(app).edit().putBoolean(KEY_MUTED, true).apply()
        return muted
    }

    override fun unmute() {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        prefs(app).edit().remove(KEY_MUTED).apply()
    }

    override fun isMuted(): Boolean = audio.isStreamMute(AudioManager.STREAM_MUSIC)

    companion object {
        private const val PREFS = "cast_sound"
        private const val KEY_MUTED = "muted_by_cast"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Lift a mute a cast made and never undid. */
        fun restoreIfLeftMuted(context: Context) {
            if (prefs(context).getBoolean(KEY_MUTED, false)) MediaVolume(context).unmute()
        }
    }
}

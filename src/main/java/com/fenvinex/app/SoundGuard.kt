/*
 * Decides whether the phone's media stream stays muted during a cast, and which SoundNote the
 * panel shows. start() mutes and resets the guard for each capture. onSound() only stamps when the
 * capture thread last heard audio. tick() compares that stamp with the clock and with whether
 * music is active, then unmutes on silence, counts breaks and mutes again. stop() undoes only a
 * mute this guard made. The mutating calls are synchronized, and lastSoundAt and note are volatile
 * so they can be read without the lock.
 */
package com.fenvinex.app

import android.util.Log

/**
 * Keeps the cast's sound off the phone's speaker while it plays on the board.
 *
 * The phone's media sound is muted at start. When something plays but the
 * capture hears nothing for [SILENT_MS], our mute is lifted, since muting may
 * silence the capture itself. If sound then returns within [BREAK_WINDOW_MS]
 * that counts as one break; after [BREAKS_TO_GIVE_UP] breaks the guard stops
 * muting again. A mute undone from outside is left alone.
 *
 * Platform sound arrives through [PhoneVolume], so the guard can be tested.
 */
class SoundGuard(
    private val volume: PhoneVolume,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
) {
    /** Access to the phone's media volume. */
    interface PhoneVolume {
        /** Mute the stream; false when Android did not mute it. */
        fun mute(): Boolean

        fun unmute()

        fun isMuted(): Boolean
    }

    // True only while the current mute is one this guard set and has not lifted; stop() unmutes
    // only then.
    private var weMuted = false

    // Set when our mute disappeared from outside; it blocks muteAgainIfOurs until start() or
    // silencePhone() clears it.
    private var userUnmuted = false

    /** We lifted our own mute and may put it back. */
    private var weUnmuted = false

    // When musicActive last turned true, or -1 while nothing plays; the silence rule waits
    // SILENT_MS from this point.
    private var activeSince = -1L

    // Written by the capture thread, read by the tick.
    @Volatile private var lastSoundAt = -1L

    // When we lifted our mute because of silence, or -1; sound heard within BREAK_WINDOW_MS of it
    // counts as a break.
    private var unmutedForSilenceAt = -1L
    // Never reset, not even by start(), so breaks add up over the whole life of the guard.
    private var muteBreaks = 0

    @Volatile
    var note: SoundNote = SoundNote.ON_BOARD
        private set

    /** Prepare the guard for a new capture. */
    @Synchronized
    fun start(now: Long) {
        userUnmuted = false
        weUnmuted = false
        if (!volume.isMuted()) {
            // Only a mute made here counts as ours; a phone that is already muted is left as it
            // is.
            weMuted = volume.mute()
            log(
                if (weMuted) {
                    "phone media sound muted for the cast"
                } else {
                    "Android did not mute the media sound: it plays here too"
                },
            )
        }
        note =
            if (volume.isMuted()) {
                SoundNote.ON_BOARD
            } else {
                SoundNote.ALSO_ON_PHONE
            }
        activeSince = -1L
        lastSoundAt = -1L
    }

    /** Audio arrived just now, from the capture thread. */
    fun onSound(now: Long) {
        lastSoundAt = now
    }

    /** The user asked to silence the phone: mute it and take the mute as ours. */
    @Synchronized
    fun silencePhone(now: Long): SoundNote {
        userUnmuted = false
        if (!volume.isMuted()) {
            if (volume.mute()) {
                weMuted = true
                weUnmuted = false
                log("phone silenced by the user")
            } else {
                log("Android did not mute the media sound")
            }
        }
        if (note == SoundNote.ALSO_ON_PHONE && volume.isMuted()) {
            note = SoundNote.ON_BOARD
        }
        return note
    }

    @Synchronized
    fun tick(
        now: Long,
        musicActive: Boolean,
    ): SoundNote {
        // Our mute was undone from outside: treat it as the user's choice.
        if (weMuted && !volume.isMuted()) {
            weMuted = false
            userUnmuted = true
            log("the phone was unmuted (its volume key): the sound plays on the phone too")
        }
        // Read before a break may be counted below, so the no-music branch uses the count from the
        // start of this tick.
        val capitulated = muteBreaks >= BREAKS_TO_GIVE_UP
        if (!musicActive) {
            activeSince = -1L
        } else if (activeSince < 0L) {
            activeSince = now
        }
        // Example: music plays from 0 with no sound; at 3000 the branch below unmutes and sets
        // unmutedForSilenceAt to 3000; sound arrives at 4000, and a tick at 4200 sees 200 <
        // HEARD_MS and 1200 < BREAK_WINDOW_MS, so muteBreaks becomes 1 and the phone is muted
        // again; a second such break reaches BREAKS_TO_GIVE_UP and the mute stays off.
        if (lastSoundAt >= 0L && now - lastSoundAt < HEARD_MS) {
            // Sound heard. If it came back soon after we unmuted, count a
            // break: muting may silence the capture on this phone.
            if (unmutedForSilenceAt >= 0L && now - unmutedForSilenceAt < BREAK_WINDOW_MS) {
                muteBreaks += 1
                log("sound came back right after unmuting ($muteBreaks): muting may silence the capture on this phone")
            }
            unmutedForSilenceAt = -1L
            // Mute again unless we have given up by now.
            if (muteBreaks < BREAKS_TO_GIVE_UP) muteAgainIfOurs()
            note = phoneNote()
        } else if (musicActive && now - activeSince >= SILENT_MS && (lastSoundAt < 0L || now - lastSoundAt >= SILENT_MS)) {
            // Something plays but nothing is captured: lift our mute in
            // case it is what silences the capture.
            if (weMuted) {
                volume.unmute()
                weMuted = false
                weUnmuted = true
                unmutedForSilenceAt = now
                log("something plays but nothing is captured: the phone's sound is back on")
            }
            // Set even when there was no mute of ours to lift, so the panel shows the silent
            // capture either way.
            note = SoundNote.APP_BLOCKED
        } else if (!musicActive) {
            // Nothing plays: mute again unless we had already given up.
            if (!capitulated) muteAgainIfOurs()
            note = phoneNote()
        }
        return note
    }

    @Synchronized
    fun stop() {
        // Only our own mute is undone; a mute made elsewhere stays.
        if (weMuted) volume.unmute()
        weMuted = false
        weUnmuted = false
    }

    private fun phoneNote(): SoundNote =
        if (volume.isMuted()) SoundNote.ON_BOARD else SoundNote.ALSO_ON_PHONE

    private fun muteAgainIfOurs() {
        // Mutes again only after we lifted the mute for silence, never against the user's unmute,
        // and not when the phone is already muted.
        if (weUnmuted && !userUnmuted && !volume.isMuted()) {
            weUnmuted = false
            weMuted = volume.mute()
            if (weMuted) log("phone media sound muted again for the cast")
        }
    }

    companion object {
        private const val TAG = "FenviNexAudio"

        /** Something plays but nothing is heard for this long: the mute is lifted. */
        const val SILENT_MS = 3_000L

        /** Any sample above this counts as sound. */
        const val SOUND_PEAK = 32

        /** From the last heard block to the verdict of 'silent'. */
        const val HEARD_MS = 1_000L

        /** Two breaks and we stop muting again. */
        const val BREAKS_TO_GIVE_UP = 2

        /** The window inside which a hearing blames the recent unmute. */
        const val BREAK_WINDOW_MS = 2_500L

        /** Loudest sample magnitude in one block of 16-bit little-endian PCM. */
        fun peak(
            pcm: ByteArray,
            length: Int,
        ): Int {
            var peak = 0
            var i = 0
            while (i + 1 < length) {
                // The low byte is read unsigned and the high byte signed. Example: bytes 0x00,
                // 0x80 give -32768, magnitude 32768; bytes 0xFF, 0xFF give -1, magnitude 1. A
                // trailing odd byte is skipped.
                val sample = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)
                val magnitude = if (sample < 0) -sample else sample
                if (magnitude > peak) peak = magnitude
                i += 2
            }
            return peak
        }
    }
}

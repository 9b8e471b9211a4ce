/*
 * Builds two or five seconds of a 440 Hz sine wave as 16-bit mono PCM at 48 kHz, loads it into a
 * static AudioTrack and plays it. A background thread releases the track once playback has had
 * time to end. Each call makes its own track, so calls can overlap.
 */
package com.fenvinex.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import kotlin.math.PI
import kotlin.math.sin

/**
 * A steady 440 Hz note, for learning where the cast's sound lives without
 * needing any app to play.
 */
object TestTone {
    /**
     * Plays the note for two seconds, or for five seconds when
     * [shareable] is false and other apps may not capture it.
     */
    fun play(shareable: Boolean = true) {
        val seconds = if (shareable) 2 else 5
        val rate = 48_000
        // Two seconds at 48 000 Hz is 96 000 samples, or 192 000 bytes, which matches the buffer
        // size given below.
        val tone = ShortArray(rate * seconds)
        val step = 2 * PI * 440.0
        // Sample i is sin(2π·440·i/48000) scaled to 12 000 out of the 32 767 range, which gives
        // about 109 samples per cycle.
        for (i in tone.indices) tone[i] = (sin(i * step / rate) * 12_000).toInt().toShort()
        val attributes =
            AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        // shareable=false asks Android to keep the tone from being captured.
        if (!shareable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Android 10 this policy is not set, so there the tone differs only in lasting
            // longer.
            attributes.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
        }
        val track =
            AudioTrack
                .Builder()
                .setAudioAttributes(attributes.build())
                .setAudioFormat(
                    AudioFormat
                        .Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                ).setBufferSizeInBytes(tone.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
        // In static mode the whole tone must be written before play().
        track.write(tone, 0, tone.size)
        track.play()
        // Released half a second after the tone has played.
        Thread {
            try {
                // Waits 2.5 s or 5.5 s; an interruption only makes the release happen sooner.
                Thread.sleep(seconds * 1_000L + 500)
            } catch (e: InterruptedException) {
            }
            track.release()
        }.start()
    }
}

// Stands in for the phone's sound as a device: the audio service that lets a screen-capture
// projection capture what the phone plays, what that capture hears (a steady generated note, or
// silence while another app's play may not be captured), the media volume's key, and the speaker,
// which says what each track plays. No app logic: the app's own AudioCaster and
// TestTone run on these.
package com.fenvinex.stubs.phone

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin

/** What the phone's recordings hear: playback capture hears [PlaybackCapture], others silence. */
object PhoneSound {
    private val captures = Collections.synchronizedMap(WeakHashMap<AudioRecord, PlaybackCapture>())
    private val silence = object : ShadowAudioRecord.AudioRecordSource {}
    @Volatile private var blockedUntil = 0L

    /** Whether another app plays now, whose sound may not be captured. */
    val blocked get() = System.nanoTime() < blockedUntil

    /** Another app plays for [seconds], the only thing playing, and does not let its sound be captured. */
    fun playBlocked(seconds: Double) {
        blockedUntil = System.nanoTime() + (seconds * 1e9).toLong()
        println("device: another app plays for $seconds s, and its sound may not be captured")
    }

    fun install() = ShadowAudioRecord.setSourceProvider { record ->
        if (record.audioSource != MediaRecorder.AudioSource.REMOTE_SUBMIX) silence
        else captures.getOrPut(record) { PlaybackCapture(record) }
    }
}

/**
 * What the phone plays, as a capture hears it: a steady 330 Hz note, or silence while
 * [PhoneSound.blocked], handed out at real-time pace.
 */
private class PlaybackCapture(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
    private val start = System.nanoTime()
    private var frame = 0L

    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        val channels = record.channelCount
        val rate = record.sampleRate
        var frames = size / (2 * channels)
        val played = (System.nanoTime() - start) * rate / 1_000_000_000L
        if (!blocking) frames = minOf(frames.toLong(), played - frame).toInt().coerceAtLeast(0)
        // A blocking read waits until its frames have played (an interrupt only cuts it short).
        val due = start + (frame + frames) * 1_000_000_000L / rate
        while (System.nanoTime() < due && !Thread.currentThread().isInterrupted) LockSupport.parkNanos(due - System.nanoTime())
        val loud = if (PhoneSound.blocked) 0 else 8000
        for (i in 0 until frames) {
            val s = (sin(2 * PI * 330 * (frame + i) / rate) * loud).toInt()
            for (c in 0 until channels) {
                val at = offset + (i * channels + c) * 2
                data[at] = s.toByte()
                data[at + 1] = (s shr 8).toByte()
            }
        }
        frame += frames
        return frames * 2 * channels
    }
}

/**
 * ShadowAudioManager, plus the audio service's side of playback capture, music active while
 * another app plays, and a raise of the volume lifting its mute.
 */
@Implements(AudioManager::class)
class PhoneAudioManager : ShadowAudioManager() {
    @Implementation
    override fun isMusicActive(): Boolean = super.isMusicActive() || PhoneSound.blocked

    @Implementation
    override fun adjustStreamVolume(streamType: Int, direction: Int, flags: Int) {
        if (direction != AudioManager.ADJUST_RAISE) return super.adjustStreamVolume(streamType, direction, flags)
        setIsStreamMute(streamType, false)
        setStreamVolume(streamType, minOf(getStreamVolume(streamType) + 1, getStreamMaxVolume(streamType)), flags)
    }

    companion object {
        /** Takes a capture policy when its projection may capture audio, as the service does. */
        @JvmStatic
        @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            if (policy.mediaProjection?.projection?.canProjectAudio() != true) return AudioManager.ERROR
            policy.setRegistration("phone-capture-${System.identityHashCode(policy)}")
            return AudioManager.SUCCESS
        }
    }
}

/**
 * The phone's speaker: ShadowAudioTrack, plus the 16-bit writes a track loaded whole (static
 * mode) needs before it plays. Each track played prints one line of what it sounds.
 */
@Implements(AudioTrack::class)
class PhoneSpeaker : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var sound = ShortArray(0)

    @Implementation
    fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        sound += data.copyOfRange(offset, offset + size)
        return size
    }

    @Implementation
    override fun play() {
        super.play()
        val ch = track.channelCount
        val rate = track.sampleRate
        val frames = sound.size / ch
        // Each rise through zero in the first channel is one cycle.
        val rises = (1 until frames).count { sound[(it - 1) * ch] < 0 && sound[it * ch] >= 0 }
        val seconds = (frames * 10.0 / rate).roundToLong() / 10.0
        val capture = if (track.audioAttributes.allowedCapturePolicy == AudioAttributes.ALLOW_CAPTURE_BY_NONE) ", not to be captured" else ""
        println("device: sound: about ${(rises.toDouble() * rate / maxOf(frames, 1)).roundToLong()} Hz, $seconds s of $rate Hz ${if (ch == 1) "mono" else "$ch channels"}$capture")
    }
}

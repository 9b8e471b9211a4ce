package com.fenvinex.app

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.fenvinex.protocol.OpusConfig
import com.fenvinex.protocol.SenderClient
import java.util.concurrent.locks.LockSupport

/**
 * Captures the phone's own audio and feeds it to the receiver as Opus frames.
 *
 * Android 10+ lets a MediaProjection capture the audio the device *plays* — videos,
 * games, music — limited by each app's own consent to be captured.
 *
 * The PCM goes through MediaCodec rather than being shipped raw: 48 kHz stereo
 * s16le is about 1.5 Mbit/s, while Opus carries it at 96 kbit/s.
 */
class AudioCaster(
    context: Context,
    private val projection: MediaProjection,
    private val client: SenderClient,
    private val onNote: (SoundNote) -> Unit,
) {
    private val app = context.applicationContext
    private val audioManager = app.getSystemService(AudioManager::class.java)
    private val guard = SoundGuard(MediaVolume(app))
    private var record: AudioRecord? = null
    private var codec: MediaCodec? = null
    @Volatile private var running = false
    private var feeder: Thread? = null
    private var drainer: Thread? = null
    private var watcher: Thread? = null
    @Volatile private var framesSent = 0L
    // Largest encoded packet since the last report.
    private var largestPacket = 0

    companion object {
        private const val TAG = "FenviNexAudio"
        /**
         * Must match the capture format, the encoder format and the OpusConfig sent in start(). 48
         * kHz is Opus's native rate.
         */
        private const val RATE = 48000
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
        // 20 ms of 48 kHz stereo s16le.
        private const val CHUNK_BYTES = 3840
        private const val WATCH_MS = 250L

        /** Can this phone cast its sound at all? */
        fun isSupported(context: Context): Boolean = whyNot(context) == null

        /**
         * Why sound can't run here, or null when it can.
         */
        fun whyNot(context: Context): SoundNote? {
            // Playback capture needs API 29, so this check comes before any of the newer classes
            // are touched.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return SoundNote.UNSUPPORTED
            if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return SoundNote.NO_PERMISSION
            }
            // Only an Opus encoder is looked for, because start() would fail at
            // createEncoderByType without one.
            val hasEncoder = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .any { it.isEncoder && it.supportedTypes.any { t -> t.equals(MIME, ignoreCase = true) } }
            return if (hasEncoder) null else SoundNote.UNSUPPORTED
        }
    }

    @Synchronized
    fun start() {
        // A second start while running is ignored.
        if (running) return
        try {
            // Only media, game and unknown usages are captured. Calls, alarms and notifications
            // stay out of the stream.
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            val minBuf = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer holds at least four 20 ms chunks (4 × 3840 = 15360 bytes), or the
            // platform minimum if that is larger.
            val rec = AudioRecord.Builder()
                .setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuf, CHUNK_BYTES * 4))
                .build()
            // Each is stored as soon as it exists, so a failure further on still releases it in stop().
            record = rec

            val enc = MediaCodec.createEncoderByType(MIME)
            codec = enc
            // Two channels here must agree with CHANNEL_IN_STEREO and with OpusConfig(2, RATE).
            val encFormat = MediaFormat.createAudioFormat(MIME, RATE, 2).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
            }
            enc.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            // Everything is set before the threads start, because feed and drain loop only while
            // running is true.
            running = true
            framesSent = 0

            // Tell the receiver the stream format before the first frame.
            client.sendAudioConfig(OpusConfig(2, RATE).toBytes())

            rec.startRecording()
            guard.start(SystemClock.elapsedRealtime())
            onNote(guard.note)
            feeder = Thread({ feed(rec, enc) }, "audio-capture").also { it.start() }
            drainer = Thread({ drain(enc) }, "audio-encode-out").also { it.start() }
            watcher = Thread({ watch() }, "audio-guard").also { it.start() }

            // Re-send the board volume for this cast.
            BoardVolume.resend()
            Log.i(TAG, "audio capture started (${enc.name})")
        } catch (e: Exception) {
            Log.w(TAG, "audio capture could not start", e)
            // stop() tears down whatever was already assigned, then FAILED is reported.
            stop()
            onNote(SoundNote.FAILED)
        }
    }

    @Synchronized
    fun stop() {
        if (record == null && codec == null) return
        // running is cleared before the interrupts so every loop exits at its next check. Each
        // join waits at most 500 ms, so stop() can't hang.
        running = false
        feeder?.interrupt()
        drainer?.interrupt()
        watcher?.interrupt()
        try { feeder?.join(500) } catch (_: InterruptedException) {}
        try { drainer?.join(500) } catch (_: InterruptedException) {}
        try { watcher?.join(500) } catch (_: InterruptedException) {}
        // Record and codec are released only after the threads are joined or timed out. Each
        // release has its own try, so one failure doesn't skip the rest.
        guard.stop()
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        record = null
        codec = null
        feeder = null
        drainer = null
        watcher = null
        Log.i(TAG, "audio capture stopped after $framesSent frames")
    }

    /** PCM in -> Opus frames out. */
    private fun feed(rec: AudioRecord, enc: MediaCodec) {
        val buf = ByteArray(CHUNK_BYTES)
        var pts = 0L
        while (running) {
            var read = 0
            // Reads until a full 20 ms chunk is in hand, so the encoder always gets exactly
            // CHUNK_BYTES.
            while (read < CHUNK_BYTES && running) {
                val n = rec.read(buf, read, CHUNK_BYTES - read)
                if (n < 0) {
                    // A read error ends the capture.
                    Log.w(TAG, "audio read error $n")
                    return
                }
                read += n
            }
            if (!running) break
            // Let the guard know when the captured sound is audible.
            if (SoundGuard.peak(buf, CHUNK_BYTES) > SoundGuard.SOUND_PEAK) {
                guard.onSound(SystemClock.elapsedRealtime())
            }
            try {
                // If no input buffer frees up within 20 ms, this chunk is dropped and pts doesn't
                // advance.
                val inIdx = enc.dequeueInputBuffer(20_000)
                if (inIdx >= 0) {
                    val input = enc.getInputBuffer(inIdx) ?: continue
                    input.clear()
                    input.put(buf, 0, CHUNK_BYTES)
                    // pts counts samples per channel. After 5 chunks, pts = 4800, giving 4800 ×
                    // 1,000,000 / 48000 = 100,000 µs.
                    enc.queueInputBuffer(inIdx, 0, CHUNK_BYTES, pts * 1_000_000L / RATE, 0)
                    pts += CHUNK_BYTES / 4 // 4 bytes per stereo frame -> samples per channel
                }
            } catch (_: IllegalStateException) {
                // The codec throws this once stop() has stopped it, which ends the loop.
                break
            }
        }
    }

    /** Checks the sound guard four times a second and reports changes. */
    private fun watch() {
        var last = guard.note
        while (running) {
            // parkNanos returns early on interrupt, so stop() wakes the watcher without waiting
            // out the 250 ms.
            LockSupport.parkNanos(WATCH_MS * 1_000_000L)
            if (!running || Thread.currentThread().isInterrupted) return
            val note = guard.tick(SystemClock.elapsedRealtime(), audioManager.isMusicActive)
            if (note != last) {
                last = note
                Log.i(TAG, "sound: $note")
                onNote(note)
            }
        }
    }

    /**
     * Silences the phone's own sound and reports the resulting note.
     */
    fun silencePhone() {
        onNote(guard.silencePhone(SystemClock.elapsedRealtime()))
    }

    /** Opus frames out -> network. */
    private fun drain(enc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            try {
                // The 50 ms timeout lets the loop notice running going false.
                val outIdx = enc.dequeueOutputBuffer(info, 50_000)
                if (outIdx >= 0) {
                    val out = enc.getOutputBuffer(outIdx)
                    // Codec-config buffers are skipped because the receiver already has the format
                    // from sendAudioConfig.
                    if (out != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Copied out because the buffer goes back to the codec at
                        // releaseOutputBuffer.
                        val data = ByteArray(info.size)
                        out.position(info.offset)
                        out.get(data)
                        client.sendAudioFrame(info.presentationTimeUs, data)
                        framesSent++
                        if (data.size > largestPacket) largestPacket = data.size
                        // About once a second, report the largest packet if it carried sound.
                        if (framesSent % 50 == 0L) {
                            // With 20 ms frames, 50 of them make one second. Packets of 20 bytes
                            // or less count as silence, and the maximum is kept until a louder
                            // second is logged.
                            if (largestPacket > 20) {
                                Log.i(TAG, "sound captured: largest packet ${largestPacket} bytes in the last second")
                                largestPacket = 0
                            }
                        }
                        if (framesSent % 250 == 0L) Log.i(TAG, "sent $framesSent audio frames")
                    }
                    // Every dequeued buffer is released whether or not it was sent, or the codec
                    // would run out of output buffers.
                    enc.releaseOutputBuffer(outIdx, false)
                }
            } catch (_: IllegalStateException) {
                break
            }
        }
    }

}

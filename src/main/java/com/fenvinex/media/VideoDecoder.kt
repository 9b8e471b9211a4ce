package com.fenvinex.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap

/**
 * MediaCodec video decoder that renders directly to a [Surface].
 *
 * The codec is (re)built whenever a surface is attached or the codec config changes.
 */
class VideoDecoder(
    private val mime: String,
    private val sizeHintW: Int,
    private val sizeHintH: Int,
    private val requestKeyframe: () -> Unit,
    private val onContentSize: (Int, Int) -> Unit
) {
    /**
     * Guards surface, config, codec and outputThread.
     */
    private val lock = Any()
    private var surface: Surface? = null
    private var config: ByteArray? = null
    private var codec: MediaCodec? = null
    private var outputThread: Thread? = null

    /** True until the first keyframe after a (re)start. */
    @Volatile private var waitingForKeyframe = true
    private var lastKeyframeRequestNs = 0L
    @Volatile var framesDropped = 0L
        private set
    @Volatile var framesRendered = 0L
        private set
    /** EWMA of queue-in → render-out latency. */
    @Volatile var decodeMs = 0f
        private set
    val inFlight: Int get() = inputTimes.size

    // Input timestamp → queue time, to measure true per-frame decode latency.
    private val inputTimes = ConcurrentHashMap<Long, Long>()

    fun attach(target: Surface) {
        synchronized(lock) {
            surface = target
            restart()
        }
    }

    fun detach() = synchronized(lock) {
        stopCodec()
        surface = null
    }

    /**
     * Tears down only if this is still the current surface, so a late callback for an old one
     * leaves a newer surface running.
     */
    fun detach(target: Surface) = synchronized(lock) {
        if (surface == target) {
            stopCodec()
            surface = null
        }
    }

    /**
     * contentEquals is false against a null config, so the first config always restarts the codec.
     * A repeated identical one does not.
     */
    fun onConfig(newConfig: ByteArray) = synchronized(lock) {
        if (!newConfig.contentEquals(config)) {
            config = newConfig
            restart()
        }
    }

    /**
     * Feed one access unit. If the decoder has no free input buffer within the
     * timeout, the frame is dropped and everything up to the next keyframe is
     * skipped (decoder resync).
     */
    fun onFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        // The codec is read under the lock but fed outside it. A concurrent stop shows up as the
        // IllegalStateException caught below.
        val c = synchronized(lock) { codec } ?: return
        if (waitingForKeyframe) {
            if (!keyframe) {
                val now = System.nanoTime()
                // At most one keyframe request per 500 ms while delta frames keep arriving.
                if (now - lastKeyframeRequestNs > KEYFRAME_RETRY_NS) {
                    lastKeyframeRequestNs = now
                    Log.i(TAG, "waiting for a keyframe: asked the sender again")
                    requestKeyframe()
                }
                return
            }
            waitingForKeyframe = false
            Log.i(TAG, "keyframe received, decoding $length bytes")
        }
        try {
            val index = c.dequeueInputBuffer(INPUT_TIMEOUT_US)
            // A skipped access unit breaks the reference chain, so later delta frames are
            // discarded until the next keyframe.
            if (index < 0) {
                framesDropped++
                waitingForKeyframe = true
                requestKeyframe()
                return
            }
            val buf = c.getInputBuffer(index) ?: return
            buf.clear()
            buf.put(data, offset, length)
            // Frames the codec never renders leave entries behind. Clearing only loses latency
            // samples.
            if (inputTimes.size > 64) inputTimes.clear()   // safety: never grow unbounded
            inputTimes[ptsUs] = System.nanoTime()
            c.queueInputBuffer(
                index, 0, length, ptsUs,
                if (keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            )
        } catch (e: IllegalStateException) {
            // codec was stopped or released concurrently
        }
    }

    fun release() = detach()

    // ── internals ──────────────────────────────────────────────────────────

    private fun restart() {
        stopCodec()
        // Without both a surface and a config, no codec is built and no keyframe is requested.
        val target = surface ?: return
        val cfg = config ?: return
        try {
            val format = MediaFormat.createVideoFormat(
                mime,
                sizeHintW.coerceAtLeast(16),
                sizeHintH.coerceAtLeast(16)
            )
            // Ask for low-latency decoding where supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            // Priority 0 asks for realtime operation.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840)
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 3840)
            // Use the preferred decoder when one is known, otherwise the platform default.
            val c = Codecs.preferredDecoder(mime)
                ?.let { MediaCodec.createByCodecName(it) }
                ?: MediaCodec.createDecoderByType(mime)
            // Stored at once, so a failure below still releases it through stopCodec; onFrame
            // takes the lock and so never sees it before the restart is over.
            codec = c
            c.configure(format, target, null, 0)
            c.start()
            // Codec-specific data goes in as a codec-config buffer on the first input.
            val index = c.dequeueInputBuffer(200_000)
            if (index >= 0) {
                val buf = c.getInputBuffer(index)!!
                buf.clear()
                buf.put(cfg)
                c.queueInputBuffer(index, 0, cfg.size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            }
            waitingForKeyframe = true
            // The drain thread holds this codec, not the field, so it ends when this instance is
            // stopped.
            val thread = Thread({ drain(c) }, "video-decoder-out")
            thread.start()
            outputThread = thread
            Log.i(TAG, "decoder ${c.name} started for $mime ${sizeHintW}x$sizeHintH")
        } catch (e: Exception) {
            Log.e(TAG, "decoder start failed", e)
            stopCodec()
        }
        // Always ask for a keyframe so a freshly (re)started stream starts cleanly.
        lastKeyframeRequestNs = System.nanoTime()
        requestKeyframe()
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val formatChanged = try {
                val index = c.dequeueOutputBuffer(info, 20_000)
                if (index >= 0) {
                    inputTimes.remove(info.presentationTimeUs)?.let { queued ->
                        val ms = (System.nanoTime() - queued) / 1_000_000f
                        // The first sample seeds the average. After that each sample weighs 10%,
                        // e.g. a 10 ms average and a 20 ms sample give 11 ms.
                        decodeMs = if (decodeMs == 0f) ms else decodeMs * 0.9f + ms * 0.1f
                    }
                    c.releaseOutputBuffer(index, true)   // true = render to Surface
                    framesRendered++
                    false
                } else {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                }
            } catch (e: IllegalStateException) {
                return   // codec stopped/released
            }
            if (formatChanged) {
                val out = c.outputFormat
                // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give 1920.
                val w = if (out.containsKey("crop-right"))
                    out.getInteger("crop-right") - out.getInteger("crop-left") + 1
                else out.getInteger(MediaFormat.KEY_WIDTH)
                val h = if (out.containsKey("crop-bottom"))
                    out.getInteger("crop-bottom") - out.getInteger("crop-top") + 1
                else out.getInteger(MediaFormat.KEY_HEIGHT)
                onContentSize(w, h)
            }
            if (Thread.currentThread().isInterrupted) return
        }
    }

    private fun stopCodec() {
        val c = codec ?: return
        // Cleared first so onFrame sees no codec before it is stopped.
        codec = null
        // signal the drain thread to exit before stopping the codec under it
        outputThread?.interrupt()
        // stop makes dequeueOutputBuffer throw in the drain thread, ending it. release runs after
        // waiting up to 500 ms for that.
        try { c.stop() } catch (_: Exception) {}
        try { outputThread?.join(500) } catch (_: InterruptedException) {}
        outputThread = null
        try { c.release() } catch (_: Exception) {}
    }

    private companion object {
        const val TAG = "FenviNexDecoder"
        const val INPUT_TIMEOUT_US = 30_000L
        const val KEYFRAME_RETRY_NS = 500_000_000L   // re-ask if nothing arrives in 500ms
    }
}

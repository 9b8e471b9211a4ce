package com.fenvinex.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Drives a surface-input video encoder and the capture display feeding it.
 *
 *  The requested size is aligned to the encoder's constraints by `Codecs.alignForEncoder`.
 *  This class doesn't know about the wire protocol - it just hands encoded frames to
 *  EncodedOutput.
 *
 *  A bitrate change alone is applied to the running codec with setParameters(video-bitrate, ...),
 *  without a reconfigure; size or fps changes tear the encoder down and start it up again. */
class ScreenEncoder(
    private val output: EncodedOutput,
    private val display: CaptureDisplay,
    private val keyframeIntervalS: Int = 10,
) {

    /**
     * Guards codec, inputSurface, drainThread, sizeW/sizeH and the stream settings.
     */
    private val lock = Any()
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var drainThread: Thread? = null
    @Volatile
    private var keyframePending = false
    private var sizeW = 0
    private var sizeH = 0
    @Volatile
    private var stopped = false

    // Stream settings; we re-use them on every configure().
    private var mime = "video/avc"
    private var fps = 60
    private var bitrate = 12_000_000

    // Set once the current encoder produced any output; the first-picture watchdog replaces
    // an encoder that stays silent, see checkFirstPicture().
    @Volatile
    private var gotOutput = false

    private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "keyframe-watchdog").apply { isDaemon = true }
    }

    // ------------------------------------------------------------- config
    /** Store the stream settings, bring the encoder up at (width, height) and call display.show(...). */
    fun start(mime: String, width: Int, height: Int, fps: Int, bitrate: Int) {
        synchronized(lock) {
            this.mime = mime
            this.fps = fps
            this.bitrate = bitrate
        }
        configure(width, height)
    }

    /** Re-targets the settings. Reconfigures only when size or fps actually changed; a bitrate
     *  change alone is applied to the running codec. */
    fun resize(width: Int, height: Int, newFps: Int = 0, newBitrate: Int = 0): Unit = synchronized(lock) {
        // Computed before fps is overwritten; otherwise a new fps would never count as a change.
        val fpsChanged = newFps > 0 && newFps != fps
        if (newFps > 0) {
            fps = newFps
        }
        if (newBitrate > 0) {
            bitrate = newBitrate
        }
        when {
            // Only the first matching branch runs. A configure already picks up the stored
            // bitrate.
            width > 0 && height > 0 &&
                (width != sizeW || height != sizeH || fpsChanged) -> configure(width, height)
            // Non-positive dimensions keep the current size, but only while an encoder has one
            // (sizeW is 0 after pause).
            width <= 0 && fpsChanged && sizeW > 0 -> configure(sizeW, sizeH)
            // The bitrate is stored either way, so the next configure uses it even if this call
            // throws.
            newBitrate > 0 -> try {
                codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) })
            } catch (_: IllegalStateException) {
            }
        }
    }

    /** Asks the running codec for a sync frame. If no keyframe arrives within KEYFRAME_WAIT_MS,
     *  the encoder is torn down and configured afresh, so the decoder never stalls forever. */
    fun requestKeyframe() {
        synchronized(lock) {
            if (codec == null) {
                return
            }
            Log.i(TAG, "keyframe requested")
            try {
                codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            } catch (_: IllegalStateException) {
            }
            // Cleared by drain() once a keyframe comes out.
            keyframePending = true
        }
        try {
            watchdog.schedule({
                // pause() clears keyframePending and sizeW, and stop() sets stopped; each of these
                // cancels the recovery. The check and the restart hold the lock together, so a
                // pause cannot come between them.
                synchronized(lock) {
                    if (keyframePending && !stopped && sizeW > 0) {
                        Log.i(TAG, "no keyframe after the request: restarting the encoder")
                        // Runs with guard on, so the restarted encoder also gets a first-picture
                        // check.
                        configure(sizeW, sizeH)
                    }
                }
            }, KEYFRAME_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Detach the display and stop the codec, but leave the settings configured. */
    fun pause() {
        synchronized(lock) {
            display.show(null, 0, 0)
            stopCodec()
            // Cleared so a watchdog scheduled before the pause won't restart the encoder.
            keyframePending = false
            sizeW = 0
            sizeH = 0
        }
    }

    /** Fully release everything. */
    fun stop() {
        synchronized(lock) {
            // Set first so queued watchdog tasks and later configure() calls return. Any schedule
            // after shutdownNow throws RejectedExecutionException, which the callers ignore.
            stopped = true
            stopCodec()
            watchdog.shutdownNow()
            display.release()
        }
    }

    // ----------------------------------------------------------- internals
    /** Configure (or reconfigure) the codec at the given target size. Tears down any running
     *  encoder first. `guard` arms the first-picture watchdog, so a dead encoder restarts itself,
     *  we pass false from inside that recovery to avoid an endless restart loop. */
    private fun configure(w: Int, h: Int, guard: Boolean = true) {
        synchronized(lock) {
            if (stopped) {
                return
            }
            stopCodec()
            // Stores the requested size, not the aligned one, so resize comparisons and restarts
            // use what the caller asked for.
            sizeW = w
            sizeH = h

            val (cw, ch) = Codecs.alignForEncoder(mime, w, h)

            val fmt = MediaFormat.createVideoFormat(mime, cw, ch).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Cap the rate of frames passed to the encoder at the target fps.
                    setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps.toFloat())
                }
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeIntervalS)
                // Repeat the last frame after 250 ms without a new one.
                setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 250_000L)
                setInteger(MediaFormat.KEY_PRIORITY, 0)              // realtime priority
                setInteger("latency", 1)                             // ask for minimal output latency
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // No B-frames.
                    setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                }
            }

            val c = MediaCodec.createEncoderByType(mime)
            var surf: Surface? = null
            try {
                c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // MediaCodec requires the input surface to be created between configure() and start().
                surf = c.createInputSurface()
                c.start()
            } catch (e: Exception) {
                // An encoder that did not come up is never stored, so it and its surface go here.
                surf?.release()
                c.release()
                throw e
            }

            codec = c
            inputSurface = surf
            // Reset so the first-picture check judges only this codec.
            gotOutput = false

            // Hand the new surface to the capture, then arm the first-picture guard.
            display.show(surf, cw, ch)

            // Drain encoded output on a dedicated thread.
            drainThread = Thread { drain(c) }.apply { name = "screen-encoder-out"; start() }

            Log.i(TAG, "encoder ${c.name} $mime ${cw}x$ch@$fps ${bitrate / 1000} kbps")
            if (guard) {
                // A recovery configure passes false, so a silent encoder is replaced at most once
                // per guarded configure.
                checkFirstPicture(c)
            }
        }
    }

    /** Wait out FIRST_PICTURE_WAIT_MS; if codec `c` is still the current one and has produced no
     *  output at all, replace it with one fresh encoder. Checking `codec === c` keeps a late
     *  watchdog from touching an encoder that was already replaced or stopped. */
    private fun checkFirstPicture(c: MediaCodec) {
        try {
            watchdog.schedule({
                // Checked and replaced under one hold of the lock, as in requestKeyframe.
                synchronized(lock) {
                    if (!stopped && codec === c && !gotOutput && sizeW > 0) {
                        Log.i(TAG, "no picture from the new encoder: one fresh encoder")
                        configure(sizeW, sizeH, false)
                    }
                }
            }, FIRST_PICTURE_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Encoder out loop. Forwards codec config data to onConfig and frames to onFrame,
     *  exactly as the encoder emits them. */
    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        // Exits on interrupt, or when a stopped or released codec throws IllegalStateException.
        while (!Thread.currentThread().isInterrupted) {
            try {
                // The 50 ms timeout bounds how long an interrupt can go unnoticed. Negative
                // indices, such as try-again or format-changed, are skipped.
                val ix = c.dequeueOutputBuffer(info, 50_000)
                if (ix >= 0) {
                    val buf = c.getOutputBuffer(ix)
                    if (buf != null && info.size > 0) {
                        // Codec config output also counts, so the first-picture check passes on
                        // csd alone.
                        gotOutput = true
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            val csd = ByteArray(info.size)
                            buf.get(csd)
                            output.onConfig(csd)
                        } else {
                            val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            if (isKey) {
                                keyframePending = false
                            }
                            // Delay between capture and encoder output.
                            val nowUs = System.nanoTime() / 1000
                            // Measured against System.nanoTime in microseconds. DelayMeter drops
                            // results outside 0..10 s.
                            delay.add(nowUs - info.presentationTimeUs)
                            output.onFrame(info.presentationTimeUs, isKey, buf)
                        }
                    }
                    // Released only after onFrame returns, so the output must not keep `buf` past
                    // that call.
                    c.releaseOutputBuffer(ix, false)
                }
            } catch (_: IllegalStateException) {
                break
            }
        }
    }

    private fun stopCodec() {
        // The interrupt comes before stop(). Either the flag or the IllegalStateException from the
        // stopped codec ends the loop.
        drainThread?.interrupt()
        codec?.let { c ->
            try {
                c.stop()
            } catch (_: Exception) {
            }
            try {
                c.release()
            } catch (_: Exception) {
            }
        }
        try {
            // The wait is bounded at 500 ms so a stuck drain thread cannot block the lock forever.
            drainThread?.join(500)
        } catch (_: InterruptedException) {
        }
        drainThread = null
        codec = null
        // The input surface is released only after the codec it belongs to.
        inputSurface?.release()
        inputSurface = null
    }

    private val delay = DelayMeter(TAG, "encode delay (capture -> encoded)")

    private companion object {
        const val TAG = "FenviNexEncoder"

        /** Number of ms we wait after a keyframe request before declaring the codec stuck. */
        const val KEYFRAME_WAIT_MS = 400L

        /** Number of ms we wait after a guarded configure for any picture from the new encoder. */
        const val FIRST_PICTURE_WAIT_MS = 1000L
    }
}

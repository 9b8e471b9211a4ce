package com.fenvinex.app

import android.util.Log
import com.fenvinex.media.ScreenEncoder
import com.fenvinex.protocol.NetworkSample
import com.fenvinex.protocol.Qos
import com.fenvinex.protocol.QualityLadder
import com.fenvinex.protocol.QualityTarget
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.StreamLimits
import java.util.concurrent.atomic.AtomicReference

/**
 * Adaptive streaming: samples the network and steps the encoder up or down.
 *
 * Decisions are made by the [ladder][QualityLadder]; this class only does the wiring — it polls
 * the measurements every [SAMPLE_MS], pushes the resulting target to the [ScreenEncoder] and
 * hands it to the callback.
 */
class QualityController(
    private val client: SenderClient,
    private val encoder: ScreenEncoder,
    limits: StreamLimits,
    startLevel: Int,
    private val onTarget: (QualityTarget) -> Unit,
) {
    /**
     * The ladder is used both from callers' threads and from the loop thread, so every access goes
     * through this lock.
     */
    private val lock = Any()
    private val ladder = QualityLadder(limits, startLevel)
    /**
     * The loop takes and clears this, so each report feeds at most one sample. Samples with no new
     * report pass null.
     */
    private val latestQos = AtomicReference<Qos?>(null)

    val level: Int get() = synchronized(lock) { ladder.level }
    val target: QualityTarget get() = synchronized(lock) { ladder.target }

    @Volatile private var running = true
    /**
     * Daemon, so a controller that is never stopped does not keep the process alive.
     */
    private val thread = Thread({ loop() }, "quality-ladder").apply { isDaemon = true }

    fun start() = thread.start()
    fun stop() {
        running = false
        // Interrupting wakes the sleep, so the loop exits at once instead of after up to
        // SAMPLE_MS.
        thread.interrupt()
    }

    /** Latest measurements from the viewer. */
    fun onQos(qos: Qos) = latestQos.set(qos)

    /** New stream limits. Re-decide and return the target the wiring must apply. */
    fun setLimits(limits: StreamLimits): QualityTarget = synchronized(lock) { ladder.setLimits(limits) }

    private fun loop() {
        while (running) {
            try {
                Thread.sleep(SAMPLE_MS)
            } catch (e: InterruptedException) {
                return
            }
            // Peak socket write time reported by the client, in ms.
            val sendDelayMs = client.takePeakWriteMicros() / 1000f
            // Example: 250_000 µs becomes 250 ms. A null target means nothing to apply, so the
            // encoder and callback are skipped.
            val newTarget = synchronized(lock) {
                ladder.onSample(System.currentTimeMillis(), NetworkSample(sendDelayMs, latestQos.getAndSet(null)))
            } ?: continue

            Log.i(
                TAG, "quality level ${newTarget.level}: ${newTarget.width}x${newTarget.height}@${newTarget.fps} " +
                    "${newTarget.bitrate / 1000} kbps (send delay ${sendDelayMs.toInt()} ms)",
            )
            // Runs outside the lock, so a slow encoder reconfigure does not block readers of level
            // or target.
            encoder.resize(newTarget.width, newTarget.height, newTarget.fps, newTarget.bitrate)
            onTarget(newTarget)
        }
    }

    private companion object {
        const val TAG = "FenviNexQuality"
        /**
         * Ten samples per second.
         */
        const val SAMPLE_MS = 100L
    }
}

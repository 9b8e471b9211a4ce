package com.fenvinex.protocol

/**
 * Receiver-side measurement of stream health. Record frame arrival times with [onFrame], then
 * read the frame rate and jitter of the window via [snapshot].
 *
 * Jitter is the mean absolute deviation of inter-frame gaps, so a steady stream reads ≈ 0 and a
 * stuttering stream reads high.
 */
class QosMeter {
    private var frames = 0
    private var windowStartNs = 0L
    private var lastNs = 0L
    private val gapsMs = ArrayList<Double>()

    @Synchronized
    fun onFrame(nowNs: Long) {
        // A timestamp of zero doubles as "no frame yet", so the first frame opens the window and
        // records no gap.
        if (windowStartNs == 0L) windowStartNs = nowNs
        if (lastNs != 0L) {
            val gapMs = (nowNs - lastNs) / 1_000_000.0
            // ignore gaps > IDLE_GAP_MS (a stall/pause) and cap the sample count so a stalled stream can't
            // grow the buffer unbounded between flushes.
            if (gapMs <= IDLE_GAP_MS && gapsMs.size < MAX_GAPS) gapsMs.add(gapMs)
        }
        lastNs = nowNs
        frames++
    }

    /** Drain and return the last window as (fps, jitterMs); resets the counters for the next window. */
    @Synchronized
    fun snapshot(nowNs: Long): Pair<Float, Float> {
        // The 1 ms floor keeps a snapshot taken right at the window start from dividing by zero.
        val seconds = ((nowNs - windowStartNs) / 1e9).coerceAtLeast(0.001)
        val fps = if (windowStartNs == 0L) 0f else (frames / seconds).toFloat()
        val jitter = if (gapsMs.size < 2) 0f else {
            // Gaps of 10, 20 and 30 ms give a mean of 20 and a jitter of about 6.7 ms.
            val mean = gapsMs.average()
            (gapsMs.sumOf { kotlin.math.abs(it - mean) } / gapsMs.size).toFloat()
        }
        frames = 0
        gapsMs.clear()
        // lastNs is kept, so the next window's first gap spans this boundary.
        windowStartNs = nowNs
        return fps to jitter
    }

    private companion object {
        const val IDLE_GAP_MS = 200.0

        // bounds memory when the reader stalls.
        const val MAX_GAPS = 600
    }
}

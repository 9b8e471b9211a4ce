package com.fenvinex.media

import android.util.Log

/** Windowed latency meter.
 *
 *  Add samples in microseconds. Every `periodMs` the logger prints:
 *    what: avg ms, max ms, N frames. */
class DelayMeter(
    private val tag: String,
    private val what: String,
    private val periodMs: Long = 5000,
) {
    private var sumUs = 0L
    private var maxUs = 0L
    private var count = 0
    private var since = 0L

    @Synchronized
    fun add(us: Long) {
        // Samples outside 0..10 s count toward neither the average nor the max.
        if (us < 0L || us > 10L * 1_000_000L) {
            return // ignore implausible samples
        }
        sumUs += us
        if (us > maxUs) {
            maxUs = us
        }
        count++
        val now = System.nanoTime() / 1000000L
        // The window opens at the first accepted sample. Logging only happens inside add(), so
        // nothing is printed once samples stop.
        if (since == 0L) {
            since = now
        }
        if (now - since >= periodMs) {
            Log.i(
                tag,
                "$what: avg ${sumUs / count / 1000.0} ms, max ${maxUs / 1000.0} ms, $count frames"
            )
            sumUs = 0L
            maxUs = 0L
            count = 0
            since = now
        }
    }
}

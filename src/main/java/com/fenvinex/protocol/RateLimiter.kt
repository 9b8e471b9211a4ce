package com.fenvinex.protocol

/**
 * Token-bucket rate limiter. Time is injected via [nowNs] (nanoseconds) instead of read from the
 * clock inside.
 *
 * The bucket starts full at [burst]; each [tryTake] takes one token, refilled at [perSecond].
 */
class RateLimiter(
    private val perSecond: Double,
    private val burst: Double,
    private val nowNs: () -> Long = System::nanoTime,
) {
    private var tokens = burst
    private var lastNs = nowNs()

    fun tryTake(): Boolean = synchronized(this) {
        val now = nowNs()
        // The refill is capped at burst, so idle time never banks extra. For example, at 2 per
        // second, 0.25 s adds 0.5 tokens.
        tokens = minOf(burst, tokens + (now - lastNs) / 1e9 * perSecond)
        lastNs = now
        if (tokens < 1.0) return false
        tokens -= 1.0
        true
    }
}

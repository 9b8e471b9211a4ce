package com.fenvinex.protocol

import kotlin.math.max
import kotlin.math.min

/**
 * Pure adaptive-quality decision for the **sender** side of the stream.
 *
 * It reduces the stream along a ladder of levels — first bitrate, then frame rate, then resolution — and
 * climbs back *slowly* only after the link has been calm for a while. Hysteresis, the minimum-congestion
 * window and an **exponential backoff on upgrades** together make a failed climb cost geometrically more,
 * which damps a probe ↔ back-off cycle.
 *
 * Time is passed in by the caller, so the control loop can be driven with synthetic [NetworkSample]s and
 * a fake clock.
 */
class QualityLadder(limits: StreamLimits, startLevel: Int = 0) {

    var limits: StreamLimits = limits
        private set

    /**
     * A higher level means lower quality; level 0 is full quality.
     */
    var level: Int = startLevel.coerceIn(0, STEPS.size - 1)
        private set

    /** The resolved target for the current [level] (pure — does not touch the anti-oscillation clocks). */
    val target: QualityTarget get() = targetFor(level)

    /** Replace the session ceiling and return the fresh target for the current level. */
    fun setLimits(newLimits: StreamLimits): QualityTarget {
        limits = newLimits
        return target
    }

    // congestion clock: when congestion started, and the last time congestion was observed
    private var congestedSince = -1L
    private var lastCongestedAt = -1L
    // upgrade clock: when the stream last became stable, and anti-oscillation timers
    private var stableSince = -1L
    /**
     * A quarter of Long.MIN_VALUE is far enough in the past that the first change isn't held off,
     * and nowMs minus it cannot overflow.
     */
    private var lastChange = Long.MIN_VALUE / 4  // time of the last level change (up or down)
    private var lastUp = Long.MIN_VALUE / 4      // time of the last upgrade (to detect a failed probe)
    private var backoffMs = BACKOFF_START_MS     // current upgrade hold-off; grows on failed probes
    private var calmSince = -1L                  // continuous-calm clock, for resetting the backoff

    /**
     * Feed one network sample; returns the new [QualityTarget] only when it *changed* a level, else `null`.
     * At most one change per call.
     */
    fun onSample(nowMs: Long, sample: NetworkSample): QualityTarget? {
        if (limits.width <= 0 || limits.height <= 0) return null   // no ceiling negotiated yet
        return if (isCongested(sample)) {
            lastCongestedAt = nowMs
            stableSince = -1L
            calmSince = -1L  // any congestion breaks the calm streak, so a long calm can reset the backoff
            if (congestedSince < 0) congestedSince = nowMs
            // a step-down shortly after a step-down waits the longer gap
            val justStepped = lastChange != lastUp && nowMs - lastChange < 4_000L
            val stepGap = if (justStepped) STEP_DOWN_GAP_MS else DOWN_AFTER_MS
            // congestedSince is reset on each step, so every further step-down also needs another
            // 500 ms of sustained congestion.
            if (nowMs - congestedSince >= DOWN_AFTER_MS && nowMs - lastChange >= stepGap && level < STEPS.size - 1) {
                // A step-down within 8 s of an upgrade counts as a failed probe, so the hold-off
                // doubles: 10, 20, 40, 80, then 120 s at most.
                if (nowMs - lastUp < PROBE_FAIL_WINDOW_MS) backoffMs = (backoffMs * 2).coerceAtMost(BACKOFF_MAX_MS)
                level++
                lastChange = nowMs; congestedSince = nowMs
                target
            } else {
                null
            }
        } else {
            // non-congested: brief clear (hysteresis) before counting stable time, so a blip doesn't reset us
            if (congestedSince >= 0 && nowMs - lastCongestedAt >= CLEAR_AFTER_MS) congestedSince = -1L
            if (stableSince < 0) stableSince = nowMs
            if (calmSince < 0) calmSince = nowMs
            if (nowMs - calmSince >= CALM_RESET_MS) backoffMs = BACKOFF_START_MS  // proven calm — reset backoff
            // Climbing needs stable time, time since the last change and low send delay; the
            // hold-off applies to both clocks.
            if (level > 0 && nowMs - stableSince >= backoffMs && nowMs - lastChange >= backoffMs && hasHeadroom(sample)) {
                level--
                lastChange = nowMs; lastUp = nowMs; stableSince = nowMs
                target
            } else {
                null
            }
        }
    }

    private fun isCongested(s: NetworkSample): Boolean {
        if (s.sendDelayMs > SEND_DELAY_LIMIT_MS) return true
        val q = s.qos ?: return false
        // At 30 fps the budget is about 33 ms, so decoding over about 50 ms counts as congestion.
        // max(1, …) keeps the divisor nonzero.
        val frameBudgetMs = 1000f / max(1, target.fps)
        return q.dropped > 0 || q.queue >= 3 || q.jitterMs > JITTER_LIMIT_MS || q.decodeMs > frameBudgetMs * 1.5f
    }

    private fun hasHeadroom(s: NetworkSample) = s.sendDelayMs < HEADROOM_DELAY_MS

    private fun targetFor(lv: Int): QualityTarget {
        val step = STEPS[lv]
        val fps = min(limits.fps, step.fpsCap).coerceAtLeast(1)
        var size = step.size
        // The box uses the long and short sides, so it fits either orientation. For example,
        // 3840x2160 shrinks to about 1280x720.
        if (step.box720p) size = minOf(size, 1280.0 / max(limits.width, limits.height), 720.0 / min(limits.width, limits.height), 1.0)
        // Clearing the low bit rounds down to an even size, and 2 is the floor.
        val w = max(2, (limits.width * size).toInt() and 1.inv())   // keep even for the encoder
        val h = max(2, (limits.height * size).toInt() and 1.inv())
        val maxBr = limits.bitrate
        // With a 4 Mbps ceiling, L5 gives 1 Mbps. With a 1 Mbps ceiling, L5 gives 250 kbps, which
        // is raised to 500 kbps, even above the ceiling.
        val bitrate = (maxBr * step.bitrate).toInt().coerceAtLeast(MIN_BITRATE).coerceAtMost(max(maxBr, MIN_BITRATE))
        return QualityTarget(lv, w, h, fps, bitrate)
    }

    private class Step(val bitrate: Double, val size: Double, val fpsCap: Int, val box720p: Boolean = false)

    companion object {
        // Each level: bitrate fraction, size fraction, frame-rate cap.
        private val STEPS = listOf(
            Step(1.0, 1.0, 60), Step(0.75, 1.0, 60),  // L0 full / L1 bitrate 0.75
            Step(0.75, 1.0, 30),                      // L2 fps = 30
            Step(0.50, 0.75, 30),                     // L3 size 0.75
            Step(0.35, 0.50, 30),                     // L4 size 0.5
            Step(0.25, 0.50, 30, box720p = true),     // L5 size 0.5 + 720p box + bitrate 0.25
        )
        val LEVELS = STEPS.size
        const val MIN_BITRATE = 500_000

        // --- down ---
        const val SEND_DELAY_LIMIT_MS = 50f
        const val JITTER_LIMIT_MS = 100f
        const val DOWN_AFTER_MS = 500L        // sustained congestion before any step-down
        const val CLEAR_AFTER_MS = 500L       // brief clear before counting "stable" (hysteresis)
        const val STEP_DOWN_GAP_MS = 2_000L   // gap between step-downs while congestion persists

        // --- up (anti-oscillation) ---
        const val PROBE_FAIL_WINDOW_MS = 8_000L     // a re-congestion this soon after an upgrade = failed probe
        const val BACKOFF_START_MS = 10_000L        // initial upgrade hold-off
        const val BACKOFF_MAX_MS = 120_000L         // cap on the upgrade hold-off
        const val CALM_RESET_MS = 60_000L           // this long without congestion => reset the backoff

        // --- headroom (step-up only) ---
        const val HEADROOM_DELAY_MS = 15f
    }
}

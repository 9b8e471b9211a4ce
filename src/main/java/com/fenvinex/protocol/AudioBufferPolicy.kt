package com.fenvinex.protocol

import kotlin.math.max
import kotlin.math.min

/**
 * Adaptive jitter buffer policy for audio playback.
 *
 * Pure decision logic so the tuning can be tested without an AudioTrack:
 * the player feeds it underruns and queue depths.
 *
 * The policy answers three questions:
 *  - **How much pre-buffer before (re)starting?** Start at `minMs`, grow
 *    by one frame on each underrun up to `maxMs`.
 *  - **How much backlog to drop?** Queued frames beyond `maxMs` plus one
 *    frame are for the consumer to discard.
 *  - **When to shrink back?** After [STEADY_BEFORE_SHRINK] frames with no
 *    underrun, step the target down by one frame, not below `minMs`.
 */
class AudioBufferPolicy(
    private val frameMs: Int = 20,
    private val minMs: Int = 30,
    private val maxMs: Int = 60,
) {
    var targetMs: Int = minMs
        private set

    /**
     * Any underrun sets this back to 0, so only unbroken runs of healthy frames count.
     */
    private var steadyFrames = 0

    /** An underrun happened (queue ran dry): grow the target, reset the streak. */
    fun onUnderrun() {
        // The target need not be a multiple of frameMs. With the defaults it steps 30 → 50 → 60,
        // and the cap keeps it at 60.
        targetMs = min(maxMs, targetMs + frameMs)
        steadyFrames = 0
    }

    /** A frame played without underrun; long enough streaks shrink the target. */
    fun onSteadyFrame() {
        steadyFrames += 1
        if (steadyFrames >= STEADY_BEFORE_SHRINK) {
            // The streak restarts after every shrink, so each further step down needs another full
            // streak. With the defaults that is 60 → 40 → 30.
            steadyFrames = 0
            targetMs = max(minMs, targetMs - frameMs)
        }
    }

    /** How many queued frames beyond the latency cap to drop. */
    fun framesToDrop(queuedFrames: Int): Int = max(0, queuedFrames - (maxMs / frameMs + 1))

    /** Whether the pre-buffer is deep enough to start/resume playback. */
    fun readyToPlay(queuedFrames: Int): Boolean = queuedFrames * frameMs >= targetMs

    private companion object {
        /** Healthy frames (10s at 20ms frames) before the target shrinks by a frame. */
        const val STEADY_BEFORE_SHRINK = 500
    }
}

package com.fenvinex.app

import java.nio.ByteBuffer

/**
 * Decides which frames of the encoder stream actually go on the wire while the cast is
 * paused.
 *
 * "Frozen" on the viewer is something THIS class decides, by simply not forwarding frames.
 *
 *  - the pause moment itself: a kept keyframe is handed back so there is something to
 *    freeze on;
 *  - a short safety window: the frame handed back is at least [SAFE_MS] old;
 *  - playback: at resume the first frame forwarded must be a keyframe.
 */
class PictureKeeper(private val clock: () -> Long = { System.currentTimeMillis() }) {

    @get:Synchronized
    val isPaused: Boolean get() = paused
    private var paused = false

    /** The newest keyframes, oldest first, at most [MAX_KEPT]. */
    private val kept = ArrayDeque<Kept>()
    private var lastConfig: ByteArray? = null
    /** Presentation time of the last forwarded frame. */
    private var lastPtsUs = 0L
    /** After a resume the next frame must be a keyframe to be decodable. */
    private var waitForKeyframe = false
    /** A config change that arrives while paused is held here rather than sent; [resume] hands it back. */
    private var pendingConfig: ByteArray? = null

    /** @return true if a fresh parameter set must be sent now. */
    fun onConfig(config: ByteArray): Boolean = synchronized(this) {
        // Kept frames belong to the old geometry; they cannot paste into a new decoder.
        kept.clear()
        // Updated even while paused, so liveConfig() still has the newest parameter set for a
        // viewer who joins mid-pause.
        lastConfig = config
        if (paused) {
            // A second change during the same pause overwrites this one, so resume() returns only
            // the newest config.
            pendingConfig = config
            return@synchronized false
        }
        true
    }

    /** @return true if the frame may be forwarded to the viewer. */
    fun onFrame(ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer): Boolean =
        synchronized(this) {
            // Paused frames are neither forwarded nor kept, so every kept keyframe predates the
            // pause.
            if (paused) return@synchronized false
            if (waitForKeyframe) {
                // Delta frames after a resume are dropped; the first keyframe clears the wait and
                // is kept like any other.
                if (!keyframe) return@synchronized false
                waitForKeyframe = false
            }
            lastPtsUs = ptsUs
            if (keyframe) {
                // Only keyframes are stored: playback has to be able to start there.
                val copy = buffer.duplicate()
                val bytes = ByteArray(copy.remaining())
                copy.get(bytes)
                kept.addLast(Kept(clock(), bytes))
                // Evicts oldest first, so at most MAX_KEPT (3) keyframes stay in memory.
                while (kept.size > MAX_KEPT) kept.removeFirst()
            }
            true
        }

    /** True while not paused and still waiting for the first keyframe after a resume. */
    @Synchronized
    fun keyframeDue(): Boolean = !paused && waitForKeyframe

    /**
     * Freeze. Returns the timestamp and the frame to re-send so the viewer has a picture.
     * Null if no kept keyframe is at least [SAFE_MS] old.
     */
    @Synchronized
    fun pause(): Pair<Long, ByteArray>? {
        // Set even when null is returned, so forwarding stops either way.
        paused = true
        // Example: clock 10_000 gives cutoff 9_000. A keyframe at 9_200 is too young, one at 8_500
        // qualifies. With lastPtsUs 5_000_000 the frame is stamped 5_001_000.
        val cutoff = clock() - SAFE_MS
        // Newest keyframe old enough to be inside the window.
        val still = kept.lastOrNull { it.atMs <= cutoff } ?: return null
        // The re-sent frame is stamped just past the last forwarded one.
        return (lastPtsUs + 1_000) to still.data
    }

    /** The config a viewer must be handed on join — held changes included. */
    @Synchronized
    fun liveConfig(): ByteArray? = pendingConfig ?: lastConfig

    /** Unfreeze; the next thing through must be a keyframe. Returns a held config change. */
    @Synchronized
    fun resume(): ByteArray? {
        // A resume without a pause leaves waitForKeyframe unchanged and returns nothing.
        if (!paused) return null
        paused = false
        waitForKeyframe = true
        val held = pendingConfig
        pendingConfig = null
        return held
    }

    private class Kept(val atMs: Long, val data: ByteArray)

    companion object {
        /** Number of keyframes kept. */
        const val MAX_KEPT = 3
        /** Minimum age of the keyframe handed back at pause. */
        const val SAFE_MS = 1_000L
    }
}

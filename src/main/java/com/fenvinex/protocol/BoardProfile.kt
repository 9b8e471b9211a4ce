package com.fenvinex.protocol

/**
 * Measured decode and encode limits for a board. The profile caps what the
 * runtime codec list advertises; it never raises a reported capability.
 */
class BoardProfile(
    val id: String,
    val label: String,
    /** Sustained decode ceiling per codec mime. */
    val decoderLimits: Map<String, DecoderLimit>,
    /** Concurrent decoder instances. */
    val maxDecoderInstances: Int,
    /** Whether HEVC is the preferred codec on this board. */
    val preferHevc: Boolean,
    /** Encoder for mirror/downscale mode. */
    val mode2Encoder: CodecCap,
    /**
     * Video-plane decode channels: how many tiles can be shown without the GPU
     * compositor. Tiles beyond this count must take the GPU fallback.
     * Unknown boards = unbounded.
     */
    val videoPlanes: Int = Int.MAX_VALUE,
) {
    /**
     * True when [visibleTiles] exceeds this board's video-plane budget, so some
     * tiles must take the GPU compositor fallback.
     */
    fun tilesNeedGpu(visibleTiles: Int): Boolean = visibleTiles > videoPlanes

    /**
     * Intersect the OS-reported capability list with this board's measured caps.
     * Returns a NEW list; codecs without a board limit are dropped.
     */
    fun effectiveDecoders(runtime: List<CodecCap>): List<CodecCap> =
        runtime.mapNotNull { cap ->
            val lim = decoderLimits[cap.mime] ?: return@mapNotNull null
            // Per-axis bound, then reconcile fps against the profile's rate budget:
            // what does this mime sustain at its now-capped resolution?
            val cw = minOf(cap.maxW, lim.maxW)
            val ch = minOf(cap.maxH, lim.maxH)
            // Blocks per frame at the capped size. E.g. A311D2 AVC at 4096x2160 is 256*135 = 34560
            // blocks, and 1_036_800 / 34560 = 30 fps.
            val fpsFromRate = lim.blocksPerSecond / blocks(cw, ch)
            // Take the highest ladder step the rate allows, never above the OS fps. If the rate is
            // under 15 fps, the lowest step is used anyway.
            val fps = minOf(cap.maxFps, LADDER.firstOrNull { it <= fpsFromRate } ?: LADDER.last())
            CodecCap(cap.mime, cw, ch, fps)
        }

    /**
     * The highest frame rate from [LADDER], not above [wantFps], at which this
     * board can decode [mime] at all [sizes] concurrently; the lowest step if none
     * fits. Unknown codec or empty sizes -> [wantFps] unchanged.
     */
    fun fitFps(mime: String, sizes: List<Pair<Int, Int>>, wantFps: Int): Int {
        // An unknown mime returns wantFps as given, not snapped to a ladder step.
        val lim = decoderLimits[mime] ?: return wantFps
        val demand = sizes.sumOf { blocks(it.first, it.second) }
        if (demand == 0L) return wantFps
        // The product is Long, so it cannot overflow Int. E.g. A311D2 HEVC with four 4096x2160
        // tiles is 138240 blocks: 24 fps needs 3317760 > 2073600, and 15 fps fits exactly.
        return LADDER.firstOrNull { it <= wantFps && demand * it <= lim.blocksPerSecond }
            ?: LADDER.last()
    }

    companion object {
        /** Frame-rate steps, highest first. */
        private val LADDER = listOf(60, 30, 24, 15)

        /** Number of 16x16 macroblocks covering a [w]x[h] frame. */
        fun blocks(w: Int, h: Int): Long = ((w + 15) / 16).toLong() * ((h + 15) / 16)
    }
}

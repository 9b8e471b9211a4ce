package com.fenvinex.protocol

/**
 * Known board profiles.
 */
object BoardProfiles {

    /** Rockchip RK3588. */
    val RK3588 = BoardProfile(
        id = "rk3588",
        label = "Rockchip RK3588",
        decoderLimits = mapOf(
            "video/avc" to DecoderLimit(7680, 4320, 3_888_000L),
            "video/hevc" to DecoderLimit(7680, 4320, 7_776_000L),
        ),
        maxDecoderInstances = 32,
        preferHevc = false,
        mode2Encoder = CodecCap("video/avc", 7680, 4320, 60),
    )

    /** Amlogic A311D2 (platform "t7"). */
    val A311D2 = BoardProfile(
        id = "a311d2",
        label = "Amlogic A311D2",
        decoderLimits = mapOf(
            "video/avc" to DecoderLimit(4096, 2160, 1_036_800L),
            "video/hevc" to DecoderLimit(4096, 2160, 2_073_600L),
        ),
        maxDecoderInstances = 9,
        preferHevc = true,
        mode2Encoder = CodecCap("video/avc", 1920, 1080, 30),
        // Tiles beyond this count go to the GPU fallback.
        videoPlanes = 2,
    )

    /**
     * Generic Android board: take the decoders the OS itself claims and apply
     * default encoder and instance limits.
     */
    fun generic(runtime: List<CodecCap>): BoardProfile = BoardProfile(
        id = "generic",
        label = "Generic Android board",
        // No measured ceiling — reserve a 60fps decode budget at each advertised
        // size, which effectiveDecoders() then fits to whatever the OS allows.
        decoderLimits = runtime.associate {
            // This gives exactly 60 fps of budget at the advertised size. E.g. 1920x1080 is 8160
            // blocks, or 489600 blocks/s, and effectiveDecoders then caps it by the OS fps. If a
            // mime appears twice in runtime, the last entry wins.
            it.mime to DecoderLimit(it.maxW, it.maxH, BoardProfile.blocks(it.maxW, it.maxH) * 60L)
        },
        maxDecoderInstances = 4,
        preferHevc = false,
        mode2Encoder = CodecCap("video/avc", 1920, 1080, 30),
    )

    /**
     * Pick a profile by platform hint; unknown -> generic built from [runtime].
     */
    fun forPlatform(platform: String?, runtime: List<CodecCap>): BoardProfile =
        when (platform?.trim()?.lowercase()) {
            "rk3588" -> RK3588
            "t7" -> A311D2
            else -> generic(runtime)
        }
}

package com.fenvinex.protocol

/**
 * Bit values for the header's one flags byte, limited to 0..0xFF.
 */
object FrameFlags {
    /** The frame is independently decodable (a keyframe / sync sample). */
    const val KEYFRAME = 0x01
}

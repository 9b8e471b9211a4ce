package com.fenvinex.protocol

/**
 * Sent only as InputEventCodec bytes; kind 4 adds the scroll tail, kind 5 the key tail.
 */
data class InputEvent(
    val kind: Int,
    val action: Int,
    val timeMs: Long,
    val pointers: List<Pointer>,
    /** Wheel deltas, units of SCROLL_NOTCH. Only meaningful for scroll events (kind 4). */
    val scrollX: Int = 0,
    val scrollY: Int = 0,
    /** Key code. Only meaningful for key events (kind 5). */
    val keyCode: Int = 0,
    /** Modifier flags. Only meaningful for key events (kind 5). */
    val meta: Int = 0,
    /** A Unicode code point. Only meaningful for key events (kind 5). */
    val codePoint: Int = 0,
)

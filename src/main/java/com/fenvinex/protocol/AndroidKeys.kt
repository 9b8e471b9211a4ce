package com.fenvinex.protocol

/**
 * Android key codes used by the protocol, and the mapping from transport
 * modifier bits to the meta state a KeyEvent takes.
 */
object AndroidKeys {
    const val BACK = 4
    const val ENTER = 66
    const val DEL = 67 // backspace
    const val FORWARD_DEL = 112
    const val ESCAPE = 111
    const val TAB = 61
    const val SPACE = 62
    const val PAGE_UP = 92
    const val PAGE_DOWN = 93
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    // Cursor to line start/end (the physical Home/End keys).
    const val MOVE_HOME = 122
    const val MOVE_END = 123
    const val MAX = 400

    /**
     * Transport modifier bits (1 ⇧ · 2 ctrl · 4 alt · 8 meta) → the
     * META_* mask KeyEvent takes.
     */
    fun metaState(meta: Int): Int {
        var state = 0
        // Check order does not matter, since each bit ORs in its own mask. Bits above 8 are
        // ignored. Example: meta 3 (shift and ctrl) gives 65 or 12288 = 12353.
        if (meta and KeyMeta.SHIFT != 0) state = state or 65 // META_SHIFT_ON | META_SHIFT_LEFT_ON
        if (meta and KeyMeta.ALT != 0) state = state or 18 // META_ALT_ON | META_ALT_LEFT_ON
        if (meta and KeyMeta.CTRL != 0) state = state or 12288 // META_CTRL_ON | META_CTRL_LEFT_ON
        if (meta and KeyMeta.META != 0) state = state or 196608 // META_META_ON | META_META_LEFT_ON
        return state
    }
}

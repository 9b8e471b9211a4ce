package com.fenvinex.protocol

/** Modifier bits carried by keyboard [InputEvent.meta]. */
object KeyMeta {
    /**
     * Bit flags that combine with or, e.g. SHIFT or CTRL = 3.
     */
    const val SHIFT = 1 shl 0
    const val CTRL = 1 shl 1
    const val ALT = 1 shl 2
    const val META = 1 shl 3
}

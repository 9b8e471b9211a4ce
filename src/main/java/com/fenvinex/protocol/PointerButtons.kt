package com.fenvinex.protocol

/** Bit flags for [Pointer.buttons]. */
object PointerButtons {
    /**
     * Each flag is a distinct bit, so flags combine with or and are tested with and.
     */
    const val PRIMARY = 1
    const val SECONDARY = 1 shl 1
    const val BARREL = 1 shl 2
}

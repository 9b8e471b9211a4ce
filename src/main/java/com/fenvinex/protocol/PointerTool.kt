package com.fenvinex.protocol

/** What is moving the pointer. */
object PointerTool {
    /**
     * Plain Int codes for Pointer.tool, numbered in sequence from zero.
     */
    const val FINGER = 0
    const val PEN = 1
    const val ERASER = 2
    const val MOUSE = 3
}

package com.fenvinex.protocol

/** A tile's area on the board's screen, in screen pixels. */
data class Rect(val x: Int, val y: Int, val w: Int, val h: Int)

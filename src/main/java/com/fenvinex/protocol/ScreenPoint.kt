package com.fenvinex.protocol

/** One sample of a stroke, in screen pixels. */
data class ScreenPoint(val x: Float, val y: Float)

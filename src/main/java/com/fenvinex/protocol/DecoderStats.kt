package com.fenvinex.protocol

/** Decode time, queue depth and total dropped frames. */
data class DecoderStats(val decodeMs: Float, val queue: Int, val droppedTotal: Int)

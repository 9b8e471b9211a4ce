package com.fenvinex.protocol

/** Decoder frame-size and block-throughput limits. */
data class DecoderLimit(val maxW: Int, val maxH: Int, val blocksPerSecond: Long)

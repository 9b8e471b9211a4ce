package com.fenvinex.protocol

/** The fixed fields of a decoded frame header. */
class FrameHeader(val type: Int, val flags: Int, val streamId: Int, val length: Int)

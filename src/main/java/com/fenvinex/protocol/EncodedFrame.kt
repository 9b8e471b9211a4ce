package com.fenvinex.protocol

/**
 * One encoded video frame with its presentation time in microseconds.
 */
class EncodedFrame(val ptsUs: Long, val keyframe: Boolean, val data: ByteArray)

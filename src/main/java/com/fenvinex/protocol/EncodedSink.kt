package com.fenvinex.protocol

import java.io.IOException

/**
 * A receiver of the encoded video stream.
 */
interface EncodedSink {
    /**
     * Codec-specific data (SPS/PPS) — the configuration a decoder needs before any picture
     * data means anything.
     */
    @Throws(IOException::class)
    fun onVideoConfig(config: ByteArray)

    /**
     * ptsUs is in microseconds. Frames follow the codec-specific data passed to onVideoConfig.
     */
    @Throws(IOException::class)
    fun onVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray)

    /**
     * Capture itself stopped, with the reason why.
     */
    fun onCaptureFailed(reason: String)
}

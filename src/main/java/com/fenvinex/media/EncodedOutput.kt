package com.fenvinex.media

import java.nio.ByteBuffer

/** Where the encoded stream goes. */
interface EncodedOutput {
    fun onConfig(config: ByteArray) // codec config data
    /**
     * `buffer` spans position..limit. It goes back to the codec right after this returns.
     */
    fun onFrame(ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer) // one encoded frame
}

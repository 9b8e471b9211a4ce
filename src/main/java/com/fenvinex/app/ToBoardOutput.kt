package com.fenvinex.app

import com.fenvinex.media.EncodedOutput
import com.fenvinex.protocol.SenderClient
import java.nio.ByteBuffer

/**
 * The encoder's stream on its way to the board: the [keeper] decides which configs and frames
 * go on the wire while the cast is paused.
 */
internal class ToBoardOutput(
    private val keeper: PictureKeeper,
    private val client: SenderClient,
) : EncodedOutput {
    override fun onConfig(config: ByteArray) {
        // A config held during a pause is sent at resume instead.
        if (keeper.onConfig(config)) client.sendVideoConfig(config)
    }

    override fun onFrame(ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer) {
        if (keeper.onFrame(ptsUs, keyframe, buffer)) client.sendVideoFrame(ptsUs, keyframe, buffer)
    }
}

/*
 * Callback interface through which a PspConnection reports closure, input, control messages and
 * per-stream video, audio and file data; implementers override only the callbacks they need.
 */
package com.fenvinex.protocol

/** Connection callbacks; every method has an empty default. */
interface ConnectionListener {
    fun onClosed(connection: PspConnection, error: Throwable?) {}
    fun onInput(connection: PspConnection, event: InputEvent) {}
    fun onControl(connection: PspConnection, message: ControlMessage) {}
    fun onVideoConfig(connection: PspConnection, streamId: Int, config: ByteArray) {}
    fun onVideoFrame(connection: PspConnection, streamId: Int, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {}
    /**
     * Only this callback declares ProtocolException, so an override may reject incoming file data
     * by throwing it.
     */
    @Throws(ProtocolException::class)
    fun onFileData(connection: PspConnection, streamId: Int, data: ByteArray, offset: Int, length: Int) {}
    fun onAudioConfig(connection: PspConnection, streamId: Int, config: ByteArray) {}
    fun onAudioFrame(connection: PspConnection, streamId: Int, ptsUs: Long, data: ByteArray, offset: Int, length: Int) {}
}

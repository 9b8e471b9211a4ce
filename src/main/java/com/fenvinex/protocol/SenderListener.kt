/*
 * Callbacks that SenderClient makes for traffic from the receiver. Each has an empty default body,
 * so an implementation overrides only what it needs. Video frames arrive as array slices described
 * by offset and length.
 */
package com.fenvinex.protocol

interface SenderListener {
    fun onWelcome(welcome: Welcome) {}
    fun onAuth(auth: Auth) {}
    fun onStreamConfig(config: StreamConfig) {}
    fun onLayout(layout: Layout) {}
    fun onKeyframeRequest() {}

    // view mode
    fun onVideoConfig(config: ByteArray) {}
    fun onVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {}
    fun onAudioFocus(focus: AudioFocus) {}
    fun onQos(qos: Qos) {}
    fun onViewConfig(config: ViewConfig) {}
    fun onControlStatus(status: ControlStatus) {}
    fun onInput(event: InputEvent) {}
    fun onError(error: ErrorMessage) {}
    fun onFilesReady(ready: FilesReady) {}
    fun onStop(stop: Stop) {}
    fun onClosed(error: Throwable?) {}
}

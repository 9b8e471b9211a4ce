/*
 * Contract for a source started with capture parameters and a sink, then stopped.
 */
package com.fenvinex.protocol

interface ScreenSource {
    val needsPrompt: Boolean

    fun start(params: CaptureParams, sink: EncodedSink)
    fun stop()

    /** Requests an immediate keyframe. */
    fun requestKeyframe()
}

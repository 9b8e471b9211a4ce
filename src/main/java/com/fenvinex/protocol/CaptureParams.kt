package com.fenvinex.protocol

/**
 * Encoder capture parameters.
 */
data class CaptureParams(
    val codec: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
)

/*
 * Groups a stream's width, height, frame rate and bitrate as plain integers.
 */
package com.fenvinex.protocol

data class StreamLimits(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
)

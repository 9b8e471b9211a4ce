package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Requested stream settings. Every field except [touch] is required. */
@Serializable
@SerialName("stream_config")
data class StreamConfig(
    val tile: Int,
    val codec: String,
    val targetW: Int,
    val targetH: Int,
    val maxFps: Int,
    val maxBitrate: Int,
    val touch: Boolean = false, // control this screen via touch; default off
) : ControlMessage

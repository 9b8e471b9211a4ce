package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Layout of the virtual screen plus encoder settings. */
@SerialName("layout")
@Serializable
data class Layout(
    val tile: Int,
    val targetW: Int,
    val targetH: Int,
    val maximized: Boolean,
    val maxFps: Int = 0,
    val maxBitrate: Int = 0,
) : ControlMessage

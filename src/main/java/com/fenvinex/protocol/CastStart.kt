/*
 * Control message tagged cast_start listing codecs, frame size and frame rate; audio defaults to
 * false.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("cast_start")
data class CastStart(
    val codecs: List<String>,
    val width: Int,
    val height: Int,
    val fps: Int,
    val audio: Boolean = false,
) : ControlMessage

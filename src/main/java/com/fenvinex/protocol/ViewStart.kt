package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Requests a stream at a given resolution and fps, optionally with audio
 * and control enabled.
 */
@SerialName("view_start")
@Serializable
data class ViewStart(
    val width: Int,
    val height: Int,
    val fps: Int,
    val audio: Boolean = false,
    val control: Boolean = false,
) : ControlMessage

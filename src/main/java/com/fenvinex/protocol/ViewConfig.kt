/*
 * Describes a view's codec, size, frame rate and control mode as a serializable control message.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be left out; the others must be present.
 */
@Serializable
@SerialName("view_config")
data class ViewConfig(
    val codec: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val control: String,
    val prompt: Boolean = false,
    val bitrate: Int = 0,
    val by: String? = null,
    val input: List<String>? = null,
) : ControlMessage

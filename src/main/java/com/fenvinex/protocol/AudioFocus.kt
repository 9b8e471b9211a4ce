package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Audio focus: whether this session is the audible one. */
@Serializable
@SerialName("audio_focus")
data class AudioFocus(val focused: Boolean) : ControlMessage

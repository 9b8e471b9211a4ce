package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Controller needs a fresh IDR. */
@SerialName("keyframe_req")
@Serializable
data object KeyframeRequest : ControlMessage

package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stream-health snapshot sent as a control message. */
@Serializable
@SerialName("qos")
data class Qos(val fps: Float, val jitterMs: Float, val decodeMs: Float, val queue: Int, val dropped: Int) :
    ControlMessage

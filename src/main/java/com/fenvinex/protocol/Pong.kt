/*
 * Defines a control message carrying two Long fields, serialized under the name "pong".
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pong")
data class Pong(val ts: Long, val echo: Long) : ControlMessage

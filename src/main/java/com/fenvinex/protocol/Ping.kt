/*
 * Control message serialised under the "ping" type name, with one Long field.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ping")
data class Ping(
    val ts: Long,
) : ControlMessage

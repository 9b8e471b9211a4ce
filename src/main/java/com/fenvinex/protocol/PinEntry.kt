/*
 * Control message serialised under the "pin" type name, carrying a PIN as a string.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pin")
data class PinEntry(
    val pin: String,
) : ControlMessage

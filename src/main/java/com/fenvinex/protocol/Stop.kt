/*
 * Control message that ends a cast or a view, with an optional reason.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("stop")
data class Stop(val reason: String? = null) : ControlMessage

package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of a join. `state` is one of the [AuthState] values; `reason`
 * is optional in the wire format.
 */
@Serializable
@SerialName("auth")
data class Auth(val state: String, val reason: String? = null) : ControlMessage

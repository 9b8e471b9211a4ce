package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Requests a clean teardown.
 *
 * @property reason Optional human-readable reason.
 */
@Serializable
@SerialName("bye")
data class Bye(val reason: String? = null) : ControlMessage

/*
 * Tagged control_state; a null by or reason is left out of the encoded JSON.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("control_state")
data class ControlStatus(
    val state: String,
    val by: String? = null,
    val reason: String? = null,
) : ControlMessage

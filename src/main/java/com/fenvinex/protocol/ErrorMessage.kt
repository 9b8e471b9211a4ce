/*
 * Error control message, tagged "error": a required code and optional message text.
 */
package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("error")
data class ErrorMessage(
    val code: String,
    val message: String? = null,
) : ControlMessage

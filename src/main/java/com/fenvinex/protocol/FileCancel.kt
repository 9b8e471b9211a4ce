package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cancels an in-flight file transfer.
 */
@Serializable
@SerialName("file_cancel")
data class FileCancel(
    val id: String,
    val reason: String = "cancelled",
) : ControlMessage

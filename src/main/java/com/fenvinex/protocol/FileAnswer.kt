package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The receiver's answer to a `file_offer`: accepted from file [index] at [offset], paced to [rate]
 *  bytes/s (0 means no limit), or refused for [reason]. */
@Serializable
@SerialName("file_answer")
data class FileAnswer(
    val id: String,
    val ok: Boolean,
    val reason: String? = null,
    val index: Int = 0,
    val offset: Long = 0,
    val rate: Long = 0,
) : ControlMessage

package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Announces files that are ready, grouped under [id]. [from] is optional and empty when unknown.
 */
@Serializable
@SerialName("files_ready")
data class FilesReady(val id: String, val count: Int, val total: Long, val from: String = "") : ControlMessage

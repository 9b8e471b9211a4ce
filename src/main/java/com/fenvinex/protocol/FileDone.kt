package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** "Piece `index` has been fully received." */
@Serializable @SerialName("file_done")
data class FileDone(val id: String, val index: Int) : ControlMessage

package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to pull the files of an offer.
 *
 *  @property id the id being pulled. */
@Serializable
@SerialName("file_pull")
data class FilePull(val id: String) : ControlMessage

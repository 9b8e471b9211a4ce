package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Throughput sample for an offer.
 *
 *  @property id offer id.
 *  @property rate the measured rate. */
@Serializable
@SerialName("file_rate")
data class FileRate(val id: String, val rate: Long) : ControlMessage

package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A send request offering a list of files.
 *
 *  @property id offer id.
 *  @property from the offering peer.
 *  @property files the offered files. */
@Serializable
@SerialName("file_offer")
data class FileOffer(
    val id: String,
    val from: String,
    val files: List<FileEntry>,
) : ControlMessage

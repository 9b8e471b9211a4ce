/*
 * Holds one board's discovery announcement, which kotlinx.serialization can encode and decode.
 */
package com.fenvinex.protocol

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so port falls back to
 * Protocol.PORT_CONTROL.
 */
@Serializable
data class BoardAnnouncement(
    val id: String,
    val name: String,
    val vmin: Int = 1,
    val vmax: Int = 1,
    val port: Int = Protocol.PORT_CONTROL,
    val code: String? = null,
    val freeTiles: Int = 4,
    val pin: Boolean = false,
)

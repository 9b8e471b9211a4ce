package com.fenvinex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Advertises the decoders, the screen and the tile/viewer limits on offer.
 */
@Serializable
@SerialName("welcome")
data class Welcome(
    val version: Int,
    val boardId: String,
    val name: String,
    val decoders: List<CodecCap> = emptyList(),
    val screenW: Int = 3840,
    val screenH: Int = 2160,
    val refresh: Int = 60,
    val maxTiles: Int = 4,
    val freeTiles: Int = 4,
    val maxViewers: Int = 6,
    val freeViewers: Int = 6,
    val touchPoints: Int = 10,
) : ControlMessage

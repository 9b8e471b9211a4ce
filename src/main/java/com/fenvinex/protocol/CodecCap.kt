/*
 * Serializable record of one codec's MIME type and its maximum width, height and frame rate.
 */
package com.fenvinex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CodecCap(val mime: String, val maxW: Int, val maxH: Int, val maxFps: Int)

/*
 * Codec MIME type strings: two video formats and one audio format.
 */
package com.fenvinex.protocol

object Mime {
    const val AVC = "video/avc"
    const val HEVC = "video/hevc"
    const val OPUS = "audio/opus"
}

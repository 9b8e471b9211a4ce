package com.fenvinex.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/** Picks the concrete codec by MIME type (case-insensitive), preferring a hardware
 *  implementation. Before API 29, where MediaCodecInfo.isHardwareAccelerated is missing,
 *  the OMX.google.* / c2.android.* software family is treated as software. */
object Codecs {

    fun isHardware(info: MediaCodecInfo): Boolean {
        // API 29+ reports it directly. Before that, use the name-prefix heuristic:
        // anything from OMX.google.* / c2.android.* is the software implementation.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            info.isHardwareAccelerated
        } else {
            !(info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android."))
        }
    }

    fun find(mime: String, encoder: Boolean): MediaCodecInfo? {
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        val match = infos.filter { it.isEncoder == encoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) }  }
        // A hardware match wins; otherwise the first software match is used. Returns null when no
        // codec of that kind lists the mime.
        return match.firstOrNull { isHardware(it)  } ?: match.firstOrNull()
    }

    /** Name of a hardware decoder for this mime, or null if we should let the platform pick
     *  its default. */
    fun preferredDecoder(mime: String): String? {
        val info = find(mime, encoder = false) ?: return null
        // A software-only match gives null, so the platform picks its own default.
        return if (isHardware(info)) info.name else null
    }

    // ------------------------------------------------------------------
    // Alignment of encoder-input dims to the encoder's size constraints. The size is scaled
    // down in 10% steps until the encoder supports it; without capabilities, or if no step
    // fits, we round down to the 16-pixel boundary.
    // ------------------------------------------------------------------
    fun alignForEncoder(mime: String, w: Int, h: Int): Pair<Int, Int> {
        val caps = find(mime, encoder = true)?.getCapabilitiesForType(mime)?.videoCapabilities
        if (caps == null) {
            // Clears the low 4 bits, so 1366x770 becomes 1360x768.
            return (w and 15.inv()) to (h and 15.inv())
        }
        // An alignment of at least 2 keeps both dimensions even.
        val alignW = maxOf(caps.widthAlignment, 2)
        val alignH = maxOf(caps.heightAlignment, 2)
        val maxW = caps.supportedWidths.upper.toDouble()
        val maxH = caps.supportedHeights.upper.toDouble()
        // Capped at 1.0, so the size is never scaled up. For example, 3840x2160 against maximums
        // of 1920x1080 gives 0.5.
        val scale = minOf(1.0, minOf(maxW / w, maxH / h))
        var scaled = scale
        // Starting from 1.0, this tries at most 22 sizes (0.9^21 ≈ 0.109, 0.9^22 ≈ 0.098).
        while (scaled > 0.1) {
            // Integer division rounds down to the alignment. For example, 1366 with alignment 16
            // gives 1360.
            val w2 = ((w * scaled).toInt() / alignW) * alignW
            val h2 = ((h * scaled).toInt() / alignH) * alignH
            if (w2 > 0 && h2 > 0 && caps.isSizeSupported(w2, h2)) {
                return w2 to h2
            }
            scaled *= 0.9
        }
        return ((w and 15.inv()) to (h and 15.inv()))
    }
}

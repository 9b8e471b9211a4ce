package com.fenvinex.protocol

/**
 * Audio stream parameters: channel count, sample rate and pre-skip. Serialised
 * compactly by [toBytes] and read back by [fromBytes], or written out as an
 * OpusHead by [opusHead].
 */
data class OpusConfig(
    val channels: Int = 2,
    val sampleRate: Int = 48000,
    val preSkip: Int = DEFAULT_PRE_SKIP,
) {
    /** Version byte, channels, big-endian sample rate and big-endian pre-skip: 8 bytes. */
    fun toBytes(): ByteArray {
        // Only the low byte of channels and the low 16 bits of preSkip survive; fromBytes rejects
        // channels outside 1..2.
        val out = ByteArray(8)
        out[0] = VERSION.toByte()
        out[1] = channels.toByte()
        out[2] = (sampleRate ushr 24).toByte()
        out[3] = (sampleRate ushr 16).toByte()
        out[4] = (sampleRate ushr 8).toByte()
        out[5] = sampleRate.toByte()
        out[6] = (preSkip ushr 8).toByte()
        out[7] = preSkip.toByte()
        return out
    }

    /** A 19-byte OpusHead header. */
    fun opusHead(): ByteArray {
        // Layout: magic in 0–7, version, channels, pre-skip at 10–11, rate at 12–15, then three
        // zero bytes. Fields are little-endian, unlike toBytes.
        val out = ByteArray(19)
        "OpusHead".toByteArray(Charsets.US_ASCII).copyInto(out)
        out[8] = VERSION.toByte()
        out[9] = channels.toByte()
        out[10] = preSkip.toByte()
        out[11] = (preSkip ushr 8).toByte()
        for (i in 0..3)
            out[12 + i] = (sampleRate ushr (8 * i)).toByte()
        // Output gain and channel mapping family are left at zero.
        return out
    }

    /** Pre-skip in nanoseconds, little-endian. */
    fun preSkipNsBytes(): ByteArray =
        littleEndianLong(preSkip * 1_000_000_000L / sampleRate)

    companion object {
        const val VERSION = 1
        const val DEFAULT_PRE_SKIP = 312

        /** An 80 ms seek pre-roll in nanoseconds, little-endian. */
        fun seekPreRollNsBytes(): ByteArray = littleEndianLong(80_000_000L)

        // Byte i holds bits 8i..8i+7. Default pre-skip at 48 kHz: 312 * 1e9 / 48000 = 6,500,000
        // ns.
        private fun littleEndianLong(v: Long): ByteArray =
            ByteArray(8) { i -> (v ushr (8 * i)).toByte() }

        fun fromBytes(bytes: ByteArray): OpusConfig? {
            if (bytes.size < 8 || bytes[0] != VERSION.toByte()) return null
            val channels = bytes[1].toInt() and 0xFF
            val sampleRate = ((bytes[2].toInt() and 0xFF) shl 24) or
                    ((bytes[3].toInt() and 0xFF) shl 16) or
                    ((bytes[4].toInt() and 0xFF) shl 8) or
                    (bytes[5].toInt() and 0xFF)
            val preSkip = ((bytes[6].toInt() and 0xFF) shl 8) or (bytes[7].toInt() and 0xFF)
            // preSkip is not range-checked, and bytes past the eighth are ignored.
            if (channels !in 1..2 || sampleRate !in 8000..48000) return null
            return OpusConfig(channels, sampleRate, preSkip)
        }
    }
}

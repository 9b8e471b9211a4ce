/*
 * Converts input events to and from a fixed big-endian layout: an 8-byte header, 10 bytes for each
 * of up to 10 pointers, then a tail whose size depends on the kind (4 bytes for scroll, 8 for key,
 * none otherwise). encode checks each field's range and throws IllegalArgumentException through
 * require, while decode checks the length against pointer count and kind and throws
 * ProtocolException. Both directions take tail lengths from tailSize, so they agree. normalize and
 * denormalize map screen positions to and from the 0..65535 wire range.
 */
package com.fenvinex.protocol

/**
 * Big-endian, fixed layout.
 */
object InputEventCodec {
    const val KEY_TAIL = 8
    const val SCROLL_TAIL = 4
    /**
     * The pointer count travels in one header byte, and both encode and decode cap it at this
     * value.
     */
    const val MAX_POINTERS = 10

    /** Header bytes 0..7, then 10 bytes per pointer, then the per-kind tail. */
    const val HEADER_SIZE = 8
    const val POINTER_SIZE = 10

    fun encode(event: InputEvent): ByteArray {
        require(event.pointers.size <= MAX_POINTERS) { "too many pointers: ${event.pointers.size}" }
        // Example: a scroll event with two pointers needs 8 + 2 * 10 + 4 = 32 bytes.
        val size = HEADER_SIZE + POINTER_SIZE * event.pointers.size + tailSize(event.kind)
        val buf = ByteArray(size)
        buf[0] = u8(event.kind)
        buf[1] = u8(event.action)
        buf[2] = event.pointers.size.toByte()
        // Byte 3 here and byte 9 of each pointer are padding, always written as zero and ignored
        // by decode.
        buf[3] = 0
        val t = event.timeMs
        // Only the low 32 bits of timeMs are written, so a larger time comes back from decode
        // reduced modulo 2^32.
        buf[4] = (t ushr 24).toByte()
        buf[5] = (t ushr 16).toByte()
        buf[6] = (t ushr 8).toByte()
        buf[7] = t.toByte()
        var o = HEADER_SIZE
        for (p in event.pointers) {
            buf[o] = u8(p.id)
            buf[o + 1] = u8(p.tool)
            putU16(buf, o + 2, p.x)
            putU16(buf, o + 4, p.y)
            putU16(buf, o + 6, p.pressure)
            buf[o + 8] = u8(p.buttons)
            buf[o + 9] = 0
            o += POINTER_SIZE
        }
        when (event.kind) {
            // Scroll. Deltas are signed; the shared u16 writer is unsigned, so
            // each delta is first narrowed to its i16 bit pattern.
            InputKind.SCROLL -> {
                putU16(buf, o, i16(event.scrollX))
                putU16(buf, o + 2, i16(event.scrollY))
            }
            // Key: key code, modifier flags, then the code point.
            InputKind.KEY -> {
                putU16(buf, o, event.keyCode)
                buf[o + 2] = u8(event.meta)
                buf[o + 3] = 0
                val cp = event.codePoint
                // The code point is range-checked before writing, so decode's matching check
                // accepts anything encode produced.
                require(cp in 0..Character.MAX_CODE_POINT) { "not a Unicode code point: $cp" }
                buf[o + 4] = (cp ushr 24).toByte()
                buf[o + 5] = (cp ushr 16).toByte()
                buf[o + 6] = (cp ushr 8).toByte()
                buf[o + 7] = cp.toByte()
            }
        }
        return buf
    }

    @Throws(ProtocolException::class)
    fun decode(src: ByteArray): InputEvent {
        // The header length is checked first because the count and kind below are read from bytes
        // 2 and 0.
        if (src.size < HEADER_SIZE) throw ProtocolException("input event too short: ${src.size}")
        val count = src[2].toInt() and 0xFF
        if (count > MAX_POINTERS) throw ProtocolException("too many pointers: $count")
        val kind = src[0].toInt() and 0xFF
        val expected = HEADER_SIZE + POINTER_SIZE * count + tailSize(kind)
        // Requiring the exact size keeps every later pointer and tail read in bounds and rejects
        // trailing bytes.
        if (src.size != expected) {
            throw ProtocolException("input event size ${src.size} does not match $count pointers (kind $kind)")
        }
        // Each byte is masked with 0xFF before shifting so that a negative byte does not
        // sign-extend into the result.
        val timeMs = ((src[4].toLong() and 0xFF) shl 24) or
            ((src[5].toLong() and 0xFF) shl 16) or
            ((src[6].toLong() and 0xFF) shl 8) or
            (src[7].toLong() and 0xFF)
        val pointers = ArrayList<Pointer>(MAX_POINTERS)
        var o = HEADER_SIZE
        repeat(count) {
            pointers.add(
                Pointer(
                    id = src[o].toInt() and 0xFF,
                    tool = src[o + 1].toInt() and 0xFF,
                    x = getU16(src, o + 2),
                    y = getU16(src, o + 4),
                    pressure = getU16(src, o + 6),
                    buttons = src[o + 8].toInt() and 0xFF,
                ),
            )
            o += POINTER_SIZE
        }
        val action = src[1].toInt() and 0xFF
        return when (kind) {
            InputKind.SCROLL -> InputEvent(
                kind, action, timeMs, pointers,
                getU16(src, o).toShort().toInt(),
                getU16(src, o + 2).toShort().toInt(),
            )
            InputKind.KEY -> {
                val cp = ((src[o + 4].toInt() and 0xFF) shl 24) or
                    ((src[o + 5].toInt() and 0xFF) shl 16) or
                    ((src[o + 6].toInt() and 0xFF) shl 8) or
                    (src[o + 7].toInt() and 0xFF)
                // A top byte of 0x80 or more makes cp negative, and this check rejects that too.
                if (cp !in 0..Character.MAX_CODE_POINT) throw ProtocolException("not a Unicode code point: $cp")
                InputEvent(
                    kind, action, timeMs, pointers,
                    keyCode = getU16(src, o),
                    meta = src[o + 2].toInt() and 0xFF,
                    codePoint = cp,
                )
            }
            else -> InputEvent(kind, action, timeMs, pointers)
        }
    }

    /** Full scale of a wire coordinate. */
    const val COORD_MAX = 0xFFFF

    /** Map a coordinate onto the wire's u16 range; 0 when the content has no size. */
    fun normalize(position: Float, contentStart: Float, contentSize: Float): Int {
        if (contentSize <= 0f) return 0
        // Example: position 150 with start 100 and size 200 gives 0.25 * 65535 = 16383.75, which
        // rounds to 16384; positions outside the content clamp to 0 or 65535.
        return Math.round((((position - contentStart) / contentSize).coerceIn(0f, 1f)) * COORD_MAX)
    }

    /** Map a wire coordinate onto a target's single screen, at the target's current size. */
    fun denormalize(value: Int, targetStart: Float, targetSize: Float): Float =
        targetStart + (value.coerceIn(0, COORD_MAX) / COORD_MAX.toFloat()) * targetSize

    fun tailSize(kind: Int): Int = when (kind) {
        InputKind.SCROLL -> SCROLL_TAIL
        InputKind.KEY -> KEY_TAIL
        else -> 0
    }

    /**
     * Rejects values outside 0..255 instead of letting toByte wrap them.
     */
    private fun u8(v: Int): Byte {
        require(v in 0..0xFF) { "value out of u8 range: $v" }
        return v.toByte()
    }

    /** Narrow a signed value to its i16 bit pattern. */
    private fun i16(v: Int): Int {
        // Example: -120 becomes 0xFF88 (65416), which putU16 then accepts.
        require(v in Short.MIN_VALUE..Short.MAX_VALUE) { "value out of i16 range: $v" }
        return v and 0xFFFF
    }

    private fun putU16(dst: ByteArray, o: Int, v: Int) {
        require(v in 0..0xFFFF) { "value out of u16 range: $v" }
        dst[o] = (v ushr 8).toByte()
        dst[o + 1] = v.toByte()
    }

    private fun getU16(src: ByteArray, o: Int): Int =
        ((src[o].toInt() and 0xFF) shl 8) or (src[o + 1].toInt() and 0xFF)
}

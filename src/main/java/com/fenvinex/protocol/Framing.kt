package com.fenvinex.protocol

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Framing {
    /**
     * Layout: 1 byte type, 1 byte flags, 2 bytes streamId, 4 bytes length, all big-endian.
     */
    const val HEADER_SIZE = 8

    /** Input frames carry a small binary payload. */
    const val MAX_INPUT_PAYLOAD = 116

    /** Control frames carry short control messages. */
    const val MAX_CONTROL_PAYLOAD = 64 * 1024

    /** Hard upper bound for streamed frames, defence against a bogus length header. */
    const val MAX_PAYLOAD = 16 * 1024 * 1024

    /** Largest payload of a file-data frame. */
    const val MAX_FILE_DATA = 256 * 1024

    /** The streamed-frame read granularity, in bytes. */
    const val PIECE = 256 * 1024

    /** Maximum payload size permitted for a given frame type. */
    fun maxPayloadFor(type: Int): Int = when (type) {
        FrameType.CONTROL -> MAX_CONTROL_PAYLOAD
        FrameType.INPUT -> MAX_INPUT_PAYLOAD
        FrameType.FILE_DATA -> MAX_FILE_DATA
        else -> MAX_PAYLOAD
    }

    /** Writes a header into [dst] and returns it. Fields: `type · flags · streamId · length`. */
    fun encodeHeader(type: Int, flags: Int, streamId: Int, length: Int, dst: ByteArray = ByteArray(HEADER_SIZE)): ByteArray {
        require(type in 0..0xFF) { "type out of range: $type" }
        require(flags in 0..0xFF) { "flags out of range: $flags" }
        require(streamId in 0..0xFFFF) { "streamId out of range: $streamId" }
        require(length in 0..MAX_PAYLOAD) { "length out of range: $length" }
        dst[0] = type.toByte()
        dst[1] = flags.toByte()
        dst[2] = (streamId ushr 8).toByte()
        dst[3] = streamId.toByte()
        dst[4] = (length ushr 24).toByte()
        dst[5] = (length ushr 16).toByte()
        dst[6] = (length ushr 8).toByte()
        dst[7] = length.toByte()
        return dst
    }

    @Throws(ProtocolException::class)
    fun decodeHeader(src: ByteArray, offset: Int = 0): FrameHeader {
        require(src.size - offset >= HEADER_SIZE) { "need $HEADER_SIZE bytes" }
        val type = src[offset].toInt() and 0xFF
        val flags = src[offset + 1].toInt() and 0xFF
        val streamId = (src[offset + 2].toInt() and 0xFF shl 8) or (src[offset + 3].toInt() and 0xFF)
        // Built as a Long so a top byte of 0x80 or more stays positive and cannot slip past the
        // size check.
        val length = ((src[offset + 4].toLong() and 0xFFL) shl 24) or
            ((src[offset + 5].toLong() and 0xFFL) shl 16) or
            ((src[offset + 6].toLong() and 0xFFL) shl 8) or
            (src[offset + 7].toLong() and 0xFFL)
        // Checked per type before any payload is allocated; an INPUT frame declaring 117 bytes is
        // rejected.
        if (length > maxPayloadFor(type)) throw ProtocolException("payload too large for type $type: $length")
        return FrameHeader(type, flags, streamId, length.toInt())
    }

    // ---------- stream IO ----------

    /** Writes a header and payload to [out]. The caller is responsible for any flush. */
    @Throws(IOException::class)
    fun write(out: OutputStream, type: Int, flags: Int, streamId: Int, payload: ByteArray, offset: Int = 0, length: Int = payload.size) {
        // Only the 0..MAX_PAYLOAD range is enforced when writing; per-type limits apply when
        // reading.
        out.write(encodeHeader(type, flags, streamId, length))
        out.write(payload, offset, length)
    }

    /**
     * Reads the next header, or null at end-of-stream. Streamed frames (video, audio, file data)
     * can carry multi-megabyte payloads. Throws [ProtocolException] if the stream ends partway
     * through a header, corrupting the stream's framing.
     */
    @Throws(IOException::class)
    fun readHeader(input: DataInputStream): FrameHeader? {
        val header = ByteArray(HEADER_SIZE)
        // A one-byte probe separates a clean end-of-stream from one that cuts a header short.
        if (input.read(header, 0, 1) < 0) return null  // clean end-of-stream
        try {
            input.readFully(header, 1, HEADER_SIZE - 1)
        } catch (e: EOFException) {
            throw ProtocolException("stream ended inside a frame header")
        }
        return decodeHeader(header)
    }

    /**
     * Reads the payload described by [header].
     * Payloads larger than [PIECE] are read into a growing buffer, so a short stream fails in a
     * read instead of allocating the full declared length up front.
     */
    @Throws(IOException::class)
    fun readPayload(input: DataInputStream, header: FrameHeader): ByteArray {
        // The length is already bounded by maxPayloadFor, so this allocation is at most PIECE.
        if (header.length <= PIECE) {
            val buf = ByteArray(header.length)
            input.readFully(buf)
            return buf
        }
        return readInPieces(input, header.length)
    }

    /** The slow path of [readPayload]: grows the buffer as bytes arrive (at most 2x the data read). */
    @Throws(IOException::class)
    internal fun readInPieces(input: InputStream, length: Int): ByteArray {
        var buf = ByteArray(PIECE)
        var read = 0
        while (read < length) {
            // Doubles up to the declared length: for 600 KiB, sizes go 256, 512, then 600 KiB.
            if (read == buf.size) buf = buf.copyOf(minOf(length, buf.size * 2))
            val n = input.read(buf, read, minOf(buf.size, length) - read)
            if (n < 0) throw ProtocolException("stream ended inside a frame payload")
            read += n
        }
        // From readPayload the buffer always ends at exactly length; the copy trims only when
        // length is below PIECE.
        return if (buf.size == length) buf else buf.copyOf(length)
    }

    /** Discards a streamed payload without buffering it. */
    @Throws(IOException::class)
    fun skipPayload(input: InputStream, header: FrameHeader) {
        var remaining = header.length.toLong()
        while (remaining > 0) {
            val n = input.skip(remaining)
            // skip may return 0 before the end; reading one byte tells a stall apart from
            // end-of-stream.
            if (n <= 0) {
                if (input.read() < 0) throw ProtocolException("stream ended inside a frame payload")
                remaining -= 1
            } else {
                remaining -= n
            }
        }
    }
}

/*
 * Checks the wire formats one at a time: Framing's headers, payloads and per-type length limits,
 * ControlCodec's JSON messages, InputEventCodec's binary input events and coordinate scaling, and
 * CastCode's digit codes for private IPv4 addresses. Each test writes with an encoder and reads
 * back with the matching decoder. It then feeds cut, oversized or malformed input to show which
 * faults throw ProtocolException, which throw IllegalArgumentException when writing, and which
 * decode to null.
 */
package com.fenvinex.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WireRulesTest {

    @Test
    fun framingRoundTripsAndRefusesOversizedFrames() {
        // A 614,400-byte video payload round-trips even though control, input and file data frames
        // are refused far below that size.
        val big = ByteArray(600 * 1024) { (it % 249).toByte() }
        val out = ByteArrayOutputStream()
        Framing.write(out, FrameType.VIDEO_FRAME, FrameFlags.KEYFRAME, 0xABCD, big)
        // The unknown type is still framed, so the reader can step over it by the length in its
        // header.
        Framing.write(out, 0x7F, 0, 1, byteArrayOf(1, 2, 3)) // unknown type, skipped
        Framing.write(out, FrameType.CONTROL, 0, 0, byteArrayOf(9))
        val input = DataInputStream(ByteArrayInputStream(out.toByteArray()))
        // readHeader returns null at a clean end, so the !! asserts that a frame is there.
        val video = Framing.readHeader(input)!!
        assertEquals(listOf(FrameType.VIDEO_FRAME, FrameFlags.KEYFRAME, 0xABCD, big.size),
            listOf(video.type, video.flags, video.streamId, video.length))
        assertArrayEquals(big, Framing.readPayload(input, video))
        Framing.skipPayload(input, Framing.readHeader(input)!!)
        val control = Framing.readHeader(input)!!
        assertArrayEquals(byteArrayOf(9), Framing.readPayload(input, control))
        assertNull(Framing.readHeader(input)) // clean end

        // Per-type limits are checked from the header, before any payload is read.
        fun header(type: Int, length: Int) = Framing.decodeHeader(Framing.encodeHeader(type, 0, 0, length))
        // These are the largest accepted lengths, and one byte more fails for both types; for file
        // data, one byte past 262,144 fails.
        assertEquals(65_536, header(FrameType.CONTROL, 65_536).length)
        assertEquals(116, header(FrameType.INPUT, 116).length)
        for ((type, length) in listOf(FrameType.CONTROL to 65_537, FrameType.INPUT to 117, FrameType.FILE_DATA to 262_145)) {
            assertThrows(ProtocolException::class.java) { header(type, length) }
        }
        assertThrows(ProtocolException::class.java) {
            Framing.decodeHeader(byteArrayOf(0x21, 0, 0, 0, 0x80.toByte(), 0, 0, 0))
        }
        // The writing side refuses stream ids from 0x10000 up and lengths over MAX_PAYLOAD.
        assertThrows(IllegalArgumentException::class.java) { Framing.encodeHeader(1, 0, 0x10000, 0) }
        assertThrows(IllegalArgumentException::class.java) { Framing.encodeHeader(1, 0, 0, Framing.MAX_PAYLOAD + 1) }

        // A stream cut inside a header or a payload is an error, not a clean end.
        val cut = out.toByteArray()
        // Five bytes end inside the first header.
        assertThrows(ProtocolException::class.java) { Framing.readHeader(DataInputStream(ByteArrayInputStream(cut, 0, 5))) }
        val short = DataInputStream(ByteArrayInputStream(cut, 0, 300_000))
        // 300,000 bytes end inside the 614,400-byte video payload, so the read fails before
        // completing.
        assertThrows(ProtocolException::class.java) { Framing.readPayload(short, Framing.readHeader(short)!!) }
    }

    @Test
    fun controlCodecRoundTripsAndDropsWhatItCannotRead() {
        val messages = listOf(
            Hello(1, 1, "phone-1", "Phone", "android", "1.0", listOf(CodecCap("video/avc", 1920, 1080, 60)), files = true),
            ViewConfig("video/avc", 1280, 720, 30, ControlState.BUSY, by = "Phone", input = listOf("home")),
            FileAnswer("abcDEF0123456789", true, index = 1, offset = 5, rate = 9),
            ControlRequest,
        )
        for (m in messages) assertEquals(m, ControlCodec.decode(ControlCodec.encode(m)))

        fun wire(m: ControlMessage) = String(ControlCodec.encode(m))
        // The type tag is the t field, written in snake case.
        assertEquals("""{"t":"control_req"}""", wire(ControlRequest))
        assertEquals("""{"t":"auth","state":"pending"}""", wire(Auth(AuthState.PENDING)))
        // Fields with defaults are still written, with index, offset and rate as 0.
        assertEquals("""{"t":"file_answer","id":"x","ok":false,"reason":"busy","index":0,"offset":0,"rate":0}""",
            wire(FileAnswer("x", false, "busy")))

        fun read(s: String) = ControlCodec.decode(s.toByteArray())
        // Unknown fields such as extra are ignored rather than refused.
        assertEquals(Auth(AuthState.BUSY), read("""{"t":"auth","state":"busy","extra":[1]}"""))
        assertEquals(CastStart(listOf("video/avc"), 1, 2, 3), read("""{"t":"cast_start","codecs":["video/avc"],"width":1,"height":2,"fps":3}"""))
        // An unknown type, a missing required field, or broken JSON each decode to null instead of
        // throwing.
        assertNull(read("""{"t":"no_such_type"}"""))
        assertNull(read("""{"t":"stream_config","tile":0}"""))
        assertNull(read("""{"t":"auth","""))
    }

    @Test
    fun inputEventsRoundTripAndBadFramesAreRefused() {
        // The time is wider than 32 bits, which shows the truncation checked below.
        val touch = InputEvent(InputKind.TOUCH, InputAction.MOVE, 0x1_2345_6789L,
            listOf(Pointer(0, PointerTool.FINGER, 0, 65_535, 300), Pointer(1, PointerTool.FINGER, 100, 200, 0, 1)))
        val bytes = InputEventCodec.encode(touch)
        // An 8-byte fixed part plus 10 bytes for each pointer.
        assertEquals(8 + 2 * 10, bytes.size)
        // Only the low 32 bits of the time travel.
        assertEquals(touch.copy(timeMs = 0x2345_6789L), InputEventCodec.decode(bytes))
        val scroll = InputEvent(InputKind.SCROLL, InputAction.MOVE, 7, listOf(Pointer(0, 0, 10, 10)), scrollX = -SCROLL_NOTCH, scrollY = 2 * SCROLL_NOTCH)
        assertEquals(scroll, InputEventCodec.decode(InputEventCodec.encode(scroll)))
        val key = InputEvent(InputKind.KEY, InputAction.DOWN, 7, emptyList(), keyCode = 66, meta = 1, codePoint = 0x1F600)
        val keyBytes = InputEventCodec.encode(key)
        // A key event adds 8 bytes after the fixed part and carries no pointers.
        assertEquals(8 + 8, keyBytes.size)
        assertEquals(key, InputEventCodec.decode(keyBytes))

        for (bad in listOf(
            bytes.copyOf(bytes.size - 1),                      // size does not match the pointer count
            ByteArray(8 + 11 * 10).also { it[2] = 11 },        // more than ten pointers
            keyBytes.copyOf().also { it[8 + 5] = 0x11 },       // not a code point
            ByteArray(7),
        )) assertThrows(ProtocolException::class.java) { InputEventCodec.decode(bad) }
        assertThrows(IllegalArgumentException::class.java) {
            // Encoding refuses more than ten pointers as well.
            InputEventCodec.encode(touch.copy(pointers = List(11) { Pointer(it, 0, 0, 0) }))
        }
        // 0x110000 is one past the last Unicode code point.
        assertThrows(IllegalArgumentException::class.java) { InputEventCodec.encode(key.copy(codePoint = 0x110000)) }

        // The value is measured from the second argument over a span of the third: (150 − 100) /
        // 200 = 0.25, a quarter of the range, or 16,384.
        assertEquals(16_384, InputEventCodec.normalize(150f, 100f, 200f))
        // Values outside the span clamp to 0 or 65,535, and a zero span gives 0.
        assertEquals(listOf(0, 65_535, 0), listOf(InputEventCodec.normalize(50f, 100f, 200f),
            InputEventCodec.normalize(400f, 100f, 200f), InputEventCodec.normalize(5f, 0f, 0f)))
        // 65,535 maps back to the end of the span, 10 + 100.
        assertEquals(110f, InputEventCodec.denormalize(65_535, 10f, 100f), 0.001f)
    }

    @Test
    fun castCodesCarryPrivateAddressesWithACheckDigit() {
        // Seven digits for this address, the last one a check digit.
        assertEquals("1002765", CastCode.encode("192.168.1.20"))
        for (ip in listOf("192.168.255.255", "172.16.0.1", "172.31.200.9", "10.255.255.254")) {
            assertEquals(ip, CastCode.decode(CastCode.encode(ip)!!))
        }
        // Spaces and dashes typed with the code are ignored.
        assertEquals("192.168.1.20", CastCode.decode("100 27-65"))
        assertEquals("100 2765", CastCode.group("1002765"))
        // Public addresses, addresses outside the private ranges and invalid octets all encode to
        // null.
        assertEquals(listOf(null, null, null), listOf("8.8.8.8", "172.32.0.1", "192.168.1.256").map(CastCode::encode))
        // Any one wrong digit fails the check.
        for (i in 0 until 7) {
            // Each digit in turn is raised by one, with 9 wrapping to 0; the Luhn check catches
            // any single changed digit.
            val typo = "1002765".toCharArray().also { it[i] = '0' + (it[i] - '0' + 1) % 10 }.concatToString()
            assertNull(typo, CastCode.decode(typo))
        }
        // The length must match the family, the body must be an address, and nothing else may be typed.
        for (body in listOf("10000001", "199999", "3")) assertNull(body, CastCode.decode(body + CastCode.luhnCheckDigit(body)))
        // A trailing letter makes the whole code fail.
        assertNull(CastCode.decode("1002765a"))
    }
}

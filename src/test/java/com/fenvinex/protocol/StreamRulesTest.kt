package com.fenvinex.protocol

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class StreamRulesTest {

    @Test
    fun qualityLadderStepsDownOnCongestionAndClimbsBackSlowly() {
        val ladder = QualityLadder(StreamLimits(1920, 1080, 60, 8_000_000))
        val busy = NetworkSample(80f)
        val calm = NetworkSample(5f)
        // Down: after 500 ms of congestion, bitrate first, then frame rate after the 2 s gap.
        assertNull(ladder.onSample(0, busy))
        assertNull(ladder.onSample(499, busy))
        assertEquals(QualityTarget(1, 1920, 1080, 60, 6_000_000), ladder.onSample(500, busy))
        assertNull(ladder.onSample(1_500, busy))
        assertEquals(QualityTarget(2, 1920, 1080, 30, 6_000_000), ladder.onSample(2_500, busy))
        // Up: only after 10 s calm, and never without send headroom.
        assertNull(ladder.onSample(3_000, calm))
        assertNull(ladder.onSample(12_999, calm))
        assertNull(ladder.onSample(13_000, NetworkSample(20f)))
        assertEquals(1, ladder.onSample(13_001, calm)?.level)
        // Congestion right after a climb is a failed probe: the next climb waits twice as long.
        assertNull(ladder.onSample(14_000, busy))
        assertEquals(2, ladder.onSample(14_500, busy)?.level)
        assertNull(ladder.onSample(15_000, calm))
        assertNull(ladder.onSample(34_499, calm))
        assertEquals(1, ladder.onSample(35_000, calm)?.level)

        // The board's Qos congests too: drops, a queue, jitter, or decoding slower than the frame budget.
        for (qos in listOf(Qos(30f, 0f, 0f, 0, 1), Qos(30f, 0f, 0f, 3, 0), Qos(30f, 120f, 0f, 0, 0), Qos(30f, 0f, 30f, 0, 0))) {
            val fresh = QualityLadder(StreamLimits(1920, 1080, 60, 8_000_000))
            fresh.onSample(0, NetworkSample(1f, qos))
            assertEquals(qos.toString(), 1, fresh.onSample(500, NetworkSample(1f, qos))?.level)
        }
        val fine = QualityLadder(StreamLimits(1920, 1080, 60, 8_000_000))
        fine.onSample(0, NetworkSample(1f, Qos(60f, 5f, 20f, 2, 0)))
        assertNull(fine.onSample(500, NetworkSample(1f, Qos(60f, 5f, 20f, 2, 0))))

        // The lowest rung fits a 720p box and keeps a bitrate floor.
        assertEquals(QualityTarget(5, 1280, 720, 30, QualityLadder.MIN_BITRATE),
            QualityLadder(StreamLimits(3840, 2160, 60, 1_000_000), startLevel = 9).target)
        assertEquals(QualityTarget(4, 960, 540, 30, 2_800_000),
            QualityLadder(StreamLimits(1920, 1080, 60, 8_000_000), startLevel = 4).target)
        assertNull(QualityLadder(StreamLimits(0, 0, 60, 8_000_000)).onSample(1_000, busy))
    }

    @Test
    fun tileLayoutSplitsTheScreenAndFitsPictures() {
        assertEquals(mapOf(2 to Rect(0, 0, 1921, 1080)), TileLayout.arrange(1921, 1080, listOf(2)))
        assertEquals(mapOf(0 to Rect(0, 0, 960, 1080), 1 to Rect(960, 0, 961, 1080)), TileLayout.arrange(1921, 1080, listOf(0, 1)))
        assertEquals(
            mapOf(0 to Rect(0, 0, 960, 540), 1 to Rect(960, 0, 960, 540), 3 to Rect(0, 540, 960, 541)),
            TileLayout.arrange(1920, 1081, listOf(0, 1, 3)),
        )
        assertEquals(mapOf(0 to Rect(0, 0, 0, 0), 1 to Rect(0, 0, 1920, 1080)), TileLayout.arrange(1920, 1080, listOf(0, 1), maximized = 1))
        assertEquals(TileLayout.arrange(1920, 1080, listOf(0, 1)), TileLayout.arrange(1920, 1080, listOf(0, 1), maximized = 3))
        assertEquals(emptyMap<Int, Rect>(), TileLayout.arrange(1920, 1080, emptyList()))
        assertThrows(IllegalArgumentException::class.java) { TileLayout.arrange(1920, 1080, listOf(0, 1, 2, 3, 4)) }

        assertEquals(1000 to 562, TileLayout.targetSize(Rect(0, 0, 1000, 600)))
        assertEquals(1066 to 600, TileLayout.targetSize(Rect(0, 0, 2000, 600)))
        assertEquals(0 to 0, TileLayout.targetSize(Rect(5, 5, 0, 600)))
        assertEquals(Rect(100, 60, 1920, 1080), TileLayout.fit(Rect(100, 0, 1920, 1200), 1920, 1080))
        assertEquals(Rect(1434, 0, 972, 2160), TileLayout.fit(Rect(0, 0, 3840, 2160), 1080, 2400))
        assertEquals(Rect(7, 9, 0, 0), TileLayout.fit(Rect(7, 9, 100, 100), 0, 10))
    }

    @Test
    fun spsRewriteSignalsNoReordering() {
        // Baseline SPS without VUI: a minimal VUI carrying the bitstream restriction is added.
        val baseHead = Bits().u(8, 66).u(8, 0xC0).u(8, 31).ue(0).ue(0).ue(2).ue(1).u(1, 0)
            .ue(119).ue(67).u(1, 1).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(4)
        val base = nal(0x67, baseHead.copy().u(1, 0).rbsp())
        val baseWanted = nal(0x67, baseHead.copy().u(1, 1).u(5, 0).u(3, 0)
            .u(1, 1).u(1, 1).ue(2).ue(1).ue(16).ue(16).ue(0).ue(1).rbsp())
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())
        val slice = byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x10)
        val start = byteArrayOf(0, 0, 0, 1)
        val rewritten = H264Sps.noReorder(start + base + start + pps + start + slice)
        assertArrayEquals(start + baseWanted + start + pps + start + slice, rewritten)
        assertEquals(0 to 1, H264Sps.reorderInfo(baseWanted))
        // Already without reordering: the very same array comes back.
        assertSame(rewritten, H264Sps.noReorder(rewritten))

        // High profile with a full VUI (extended SAR, colour, timing): only the reorder count changes.
        fun high(reorder: Int) = Bits().u(8, 100).u(8, 0).u(8, 40).ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 0)
            .ue(0).ue(0).ue(2).ue(4).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1).u(1, 0)
            .u(1, 1).u(1, 1).u(8, 255).u(16, 1).u(16, 1).u(1, 0).u(1, 1).u(4, 0b1010).u(1, 1).u(24, 0x010101)
            .u(1, 0).u(1, 1).u(32, 1).u(32, 60).u(1, 1).u(1, 0).u(1, 0).u(1, 0)
            .u(1, 1).u(1, 1).ue(2).ue(1).ue(16).ue(16).ue(reorder).ue(4).rbsp()
        val highSps = nal(0x67, high(2))
        assertEquals(2 to 4, H264Sps.reorderInfo(highSps))
        assertArrayEquals(start + nal(0x67, high(0)) + start + slice, H264Sps.noReorder(start + highSps + start + slice))

        // No SPS, or one cut short: nothing changes.
        val frame = start + slice
        assertSame(frame, H264Sps.noReorder(frame))
        val cut = start + highSps.copyOf(6)
        assertSame(cut, H264Sps.noReorder(cut))
    }

    /** An RBSP written field by field, MSB first. */
    private class Bits(private val bits: StringBuilder = StringBuilder()) {
        fun u(n: Int, v: Long) = apply { for (i in n - 1 downTo 0) bits.append(((v ushr i) and 1L).toString()) }
        fun u(n: Int, v: Int) = u(n, v.toLong())
        fun ue(v: Int) = apply {
            val x = v + 1L
            repeat(63 - java.lang.Long.numberOfLeadingZeros(x)) { bits.append('0') }
            u(64 - java.lang.Long.numberOfLeadingZeros(x), x)
        }
        fun copy() = Bits(StringBuilder(bits))
        /** Adds the stop bit and pads to whole bytes. */
        fun rbsp(): ByteArray {
            u(1, 1)
            while (bits.length % 8 != 0) bits.append('0')
            return ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
        }
    }

    /** A NAL unit: header byte, then the RBSP with emulation-prevention bytes inserted. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}

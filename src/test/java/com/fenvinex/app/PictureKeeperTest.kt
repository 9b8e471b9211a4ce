package com.fenvinex.app

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PictureKeeperTest {
    private fun frame(b: Int) = ByteBuffer.wrap(byteArrayOf(b.toByte()))

    @Test
    fun pauseFreezesOnAnOldEnoughKeyframeAndResumeWaitsForTheNextOne() {
        var now = 10_000L
        val keeper = PictureKeeper { now }
        assertTrue(keeper.onConfig(byteArrayOf(1)))
        assertTrue(keeper.onFrame(1_000, true, frame(0xA)))
        now = 10_500
        assertTrue(keeper.onFrame(2_000, true, frame(0xB)))
        now = 11_200
        // 0xB is younger than SAFE_MS; the frame is stamped just after the last one sent.
        val (pts, still) = keeper.pause()!!
        assertEquals(3_000L, pts)
        assertArrayEquals(byteArrayOf(0xA), still)
        assertFalse(keeper.onFrame(3_000, true, frame(0xC)))
        // A config change while paused is held, but a joining viewer gets it.
        assertFalse(keeper.onConfig(byteArrayOf(2)))
        assertArrayEquals(byteArrayOf(2), keeper.liveConfig())
        assertArrayEquals(byteArrayOf(2), keeper.resume())
        assertTrue(keeper.keyframeDue())
        assertFalse(keeper.onFrame(4_000, false, frame(0xD)))
        assertTrue(keeper.onFrame(5_000, true, frame(0xE)))
        assertFalse(keeper.keyframeDue())
    }
}

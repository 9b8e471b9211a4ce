package com.fenvinex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SoundGuardTest {
    /** The phone's media volume. */
    private class Volume(var muted: Boolean = false) : SoundGuard.PhoneVolume {
        override fun mute() = true.also { muted = true }
        override fun unmute() { muted = false }
        override fun isMuted() = muted
    }

    @Test
    fun aSilentCaptureLiftsTheMuteAndTwoBreaksGiveUpMuting() {
        val v = Volume()
        val guard = SoundGuard(v) {}
        guard.start(0)
        assertTrue(v.muted)
        guard.tick(0, musicActive = true)
        // Something plays, nothing is heard: the mute may be what silences the capture.
        assertEquals(SoundNote.APP_BLOCKED, guard.tick(SoundGuard.SILENT_MS, musicActive = true))
        assertFalse(v.muted)
        // Sound right after the unmute is a break: muted again.
        guard.onSound(3_500)
        assertEquals(SoundNote.ON_BOARD, guard.tick(3_600, musicActive = true))
        assertTrue(v.muted)
        guard.tick(6_600, musicActive = true)
        guard.onSound(7_000)
        // The second break: the guard gives up and the sound stays on the phone too.
        assertEquals(SoundNote.ALSO_ON_PHONE, guard.tick(7_100, musicActive = true))
        assertFalse(v.muted)
    }

    @Test
    fun aMuteUndoneByTheUserStaysUndoneUntilTheUserSilencesThePhone() {
        val v = Volume()
        val guard = SoundGuard(v) {}
        guard.start(0)
        v.muted = false
        assertEquals(SoundNote.ALSO_ON_PHONE, guard.tick(100, musicActive = false))
        assertEquals(SoundNote.ALSO_ON_PHONE, guard.tick(200, musicActive = false))
        assertFalse(v.muted)
        assertEquals(SoundNote.ON_BOARD, guard.silencePhone(300))
        guard.stop()
        assertFalse(v.muted)
    }

    @Test
    fun stopLeavesAMuteThatWasNotItsOwn() {
        val v = Volume(muted = true)
        SoundGuard(v) {}.apply { start(0); stop() }
        assertTrue(v.muted)
    }
}

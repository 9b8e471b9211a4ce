/*
 * Checks TouchRouter's choice between keeping a finger's touch local and forwarding it to the
 * board, with a slop of 10, and TouchMapper's conversion of a MotionEvent into an InputEvent.
 * Events the router forwards are gathered in `sent` in order. In touch(), kind 1 is a finger and
 * kind 2 a pen; actions 0, 1 and 2 are down, move and up, and 3 shows up as the cancel.
 */
package com.fenvinex.app

import android.view.MotionEvent
import com.fenvinex.media.TouchMapper
import com.fenvinex.protocol.InputEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchRouterTest {
    private val sent = ArrayList<InputEvent>()
    private val router = TouchRouter(10f) { sent += it }
    private fun touch(action: Int, t: Long, kind: Int = 1) = InputEvent(kind, action, t, emptyList())

    @Test
    fun aFingerIsHeldUntilItLeavesTheSlopThenGoesToTheBoardInOrder() {
        router.down(touch(0, 1), 0f, 0f)
        // The move from (0,0) to (6,8) is exactly 10 from the start, which is not beyond the slop,
        // so everything is still held.
        router.move(touch(1, 2), 6f, 8f)
        assertTrue(sent.isEmpty())
        // (6,9) is about 10.8 away and leaves the slop, so the held down and moves go out first,
        // in order.
        router.move(touch(1, 3), 6f, 9f)
        router.up(touch(2, 4))
        assertEquals(listOf(1L, 2L, 3L, 4L), sent.map { it.timeMs })
    }

    @Test
    fun aSecondFingerCancelsAForwardedTouchAndTheRestStaysLocal() {
        router.down(touch(0, 1), 0f, 0f)
        // The timeout forwards the held down before any movement.
        router.timeout()
        router.secondFinger()
        router.move(touch(1, 2), 50f, 50f)
        router.up(touch(2, 3))
        // Only the down and a cancel reached the board; the later move and up stayed local.
        assertEquals(listOf(0, 3), sent.map { it.action })
    }

    @Test
    fun aPenGoesStraightToTheBoard() {
        router.down(touch(0, 1, kind = 2), 0f, 0f)
        assertEquals(1, sent.size)
    }

    @Test
    fun theMapperNormalisesAgainstThePictureAndTellsAPen() {
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val coords = MotionEvent.PointerCoords().apply { x = 150f; y = 10f; pressure = 0.5f }
        val e = MotionEvent.obtain(0, 7, MotionEvent.ACTION_DOWN, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, 0, 0)
        // The picture is letterboxed at x 100..300: 150 is a quarter in; above the picture clamps to 0.
        val mapped = TouchMapper.toInputEvent(e, 100f, 20f, 200f, 100f)!!
        assertEquals("2 0 7", "${mapped.kind} ${mapped.action} ${mapped.timeMs}")
        val p = mapped.pointers.single()
        // x: (150 − 100) / 200 = 0.25, and a quarter of 65 536 is 16 384; y 10 is above the top of
        // 20, so it clamps to 0; pressure 0.5 gives 32 767.
        assertEquals(listOf(1, 16384, 0, 32767), listOf(p.tool, p.x, p.y, p.pressure))
    }
}

/*
 * Routes a single touch between the board and the phone with a four-state machine. down() starts
 * HOLDING; move() or timeout() move to BOARD by sending the held events in order; secondFinger()
 * switches to LOCAL; up(), cancel() and stop() return to IDLE. Only in BOARD do later events go
 * straight to toBoard. Leaving BOARD through secondFinger() or stop() sends a cancel built by
 * cancelEvent.
 */
package com.fenvinex.app

import com.fenvinex.protocol.InputAction
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.InputKind
import kotlin.math.hypot

/**
 * Where a touch from the phone goes: to the board, or to this phone's own
 * screen.
 *
 * A touch that goes DOWN is HELD instead of being sent. Once it travels
 * further than the slop, or times out, everything held is RELEASED to the
 * board and every later point is sent directly. A touch lifted while still
 * held is released to the board together with its lift.
 *
 * A second finger ends forwarding: the board gets a cancel and the rest of
 * the gesture stays on this phone.
 *
 * Pure so it can be tested without a device.
 */
class TouchRouter(
    private val slopPx: Float,
    private val toBoard: (InputEvent) -> Unit,
) {
    enum class Mode { IDLE, HOLDING, BOARD, LOCAL }

    var mode: Mode = Mode.IDLE
        private set

    /**
     * Non-empty only in HOLDING; release() sends it in arrival order and then clears it.
     */
    private val held = ArrayList<InputEvent>()
    /**
     * Reference point for the slop test; only down() sets it.
     */
    private var downX = 0f
    private var downY = 0f

    fun down(event: InputEvent, x: Float, y: Float) {
        // A new touch always starts from IDLE: whatever the last one
        // committed to no longer holds.
        stop()

        held.add(event)
        downX = x
        downY = y
        mode = Mode.HOLDING

        // A pen event is not held: it goes to the board at once.
        if (event.kind == InputKind.PEN) release()
    }

    fun move(event: InputEvent, x: Float, y: Float) {
        when (mode) {
            Mode.HOLDING -> {
                held.add(event)
                // Example: with a slop of 10 and a down at (0,0), a move to (6,8) is exactly 10
                // away and stays held, while (6,9) is about 10.8 away and releases.
                if (hypot(x - downX, y - downY) > slopPx) release()
            }
            Mode.BOARD -> toBoard(event)
            Mode.LOCAL, Mode.IDLE -> {}
        }
    }

    fun up(event: InputEvent) {
        when (mode) {
            // Still held: release it all, then the lift.
            Mode.HOLDING -> {
                release()
                toBoard(event)
            }
            // Forwarded: the board gets its own ending.
            Mode.BOARD -> toBoard(event)
            // Never the board's.
            Mode.LOCAL, Mode.IDLE -> {}
        }
        // Whatever the mode, a lift ends the touch, so the next down starts clean.
        held.clear()
        mode = Mode.IDLE
    }

    /**
     * A second finger went down: a forwarded touch is cancelled on the
     * board, and the rest of the gesture stays local.
     */
    fun secondFinger() {
        if (mode == Mode.BOARD) {
            // Cancel with the time of the last held event, if any.
            toBoard(cancelEvent(held.lastOrNull()?.timeMs ?: 0L))
        }
        held.clear()
        mode = Mode.LOCAL
    }

    /** The hold ran out: a touch still held goes to the board. */
    fun timeout() {
        // HOLD_MS is meant for the caller's timer; the router never reads a clock itself.
        if (mode == Mode.HOLDING) release()
    }

    /** Cancel: only a touch already forwarded passes it on to the board. */
    fun cancel(event: InputEvent) {
        if (mode == Mode.BOARD) {
            toBoard(event)
        }
        held.clear()
        mode = Mode.IDLE
    }

    /** Back to IDLE, cancelling a forwarded touch on the board. */
    fun stop() {
        if (mode == Mode.BOARD) {
            // down() also calls stop(), so a new touch that arrives while the previous one was
            // forwarded first cancels that one on the board.
            toBoard(cancelEvent(0))
        }
        held.clear()
        mode = Mode.IDLE
    }

    private fun release() {
        for (event in held) toBoard(event)
        held.clear()
        mode = Mode.BOARD
    }

    private fun cancelEvent(timeMs: Long) =
        InputEvent(
            InputKind.TOUCH,
            InputAction.CANCEL,
            timeMs,
            emptyList(),
        )

    companion object {
        /** How long a touch is held before it times out. */
        const val HOLD_MS = 70L
    }
}

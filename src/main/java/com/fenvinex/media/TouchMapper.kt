package com.fenvinex.media

import android.view.MotionEvent
import com.fenvinex.protocol.InputAction
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.InputEventCodec
import com.fenvinex.protocol.InputKind
import com.fenvinex.protocol.Pointer
import com.fenvinex.protocol.PointerTool

/**
 * Translates Android MotionEvents into the protocol's wire events.
 *
 * Each event is forwarded with its pointers (up to 10), pressure, tool type and
 * button state. Coordinates are normalized against the *viewed video rect*, i.e.
 * the mirrored canvas.
 */
object TouchMapper {

    /** Normalize against the whole view (view == video rect). */
    fun toInputEvent(e: MotionEvent, viewW: Int, viewH: Int): InputEvent? =
        toInputEvent(e, 0f, 0f, viewW.toFloat(), viewH.toFloat())

    /**
     * Map onto the viewed video rect: a letterboxing-aware client passes the
     * content rect inside the view, so coordinates [0,1] mean the mirrored frame
     * and touches in the black bars map outside [0,1].
     */
    fun toInputEvent(
        e: MotionEvent, left: Float, top: Float, width: Float, height: Float
    ): InputEvent? {
        // Wire action codes: 0 begin, 1 move, 2 end, 3 cancel, 4 hover move.
        val action = when (e.actionMasked) {
            // Secondary fingers also begin a touch. The wire tells them apart only by carrying the
            // single changed pointer.
            MotionEvent.ACTION_DOWN -> InputAction.DOWN
            MotionEvent.ACTION_POINTER_DOWN -> InputAction.DOWN
            MotionEvent.ACTION_MOVE -> InputAction.MOVE
            MotionEvent.ACTION_UP -> InputAction.UP
            MotionEvent.ACTION_POINTER_UP -> InputAction.UP
            MotionEvent.ACTION_CANCEL -> InputAction.CANCEL
            MotionEvent.ACTION_HOVER_MOVE -> InputAction.HOVER
            else -> return null   // other actions are not forwarded
        }

        // Pointer up/down events carry only the pointer that changed; all others carry up to 10 pointers.
        val pointerIndices: List<Int> = when {
            // Moves carry every pointer, capped at the first 10 indices.
            e.actionMasked == MotionEvent.ACTION_MOVE ->
                (0 until minOf(e.pointerCount, InputEventCodec.MAX_POINTERS)).toList()
            // actionIndex points at the finger going down or up. Other fingers still in contact
            // are left out.
            e.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
            e.actionMasked == MotionEvent.ACTION_POINTER_UP ->
                listOf(e.actionIndex)
            else -> (0 until minOf(e.pointerCount, InputEventCodec.MAX_POINTERS)).toList()
        }

        // Ids are masked to 0..255 and buttons to the low three bits. Pressure is clamped to [0,1]
        // and scaled to 16 bits, e.g. 0.5 becomes 32767.
        val pointers = pointerIndices.map { i ->
            Pointer(
                id = e.getPointerId(i) and 0xFF,
                tool = tool(e.getToolType(i)),
                x = InputEventCodec.normalize(e.getX(i), left, width),
                y = InputEventCodec.normalize(e.getY(i), top, height),
                pressure = (e.getPressure(i).coerceIn(0f, 1f) * 65535).toInt(),
                buttons = e.buttonState and 0x7
            )
        }

        // Pen (stylus or eraser present) = 2, touch = 1.
        val kind = if (pointers.any {
                it.tool == PointerTool.PEN || it.tool == PointerTool.ERASER
            }
        ) InputKind.PEN else InputKind.TOUCH

        // eventTime is in the uptimeMillis time base, not wall-clock time.
        return InputEvent(
            kind = kind,
            action = action,
            timeMs = e.eventTime,
            pointers = pointers,
        )
    }

    // Wire tool codes: 1 stylus, 2 eraser, 3 mouse, 0 anything else.
    private fun tool(t: Int): Int = when (t) {
        MotionEvent.TOOL_TYPE_STYLUS -> PointerTool.PEN
        MotionEvent.TOOL_TYPE_ERASER -> PointerTool.ERASER
        MotionEvent.TOOL_TYPE_MOUSE -> PointerTool.MOUSE
        else -> PointerTool.FINGER
    }
}

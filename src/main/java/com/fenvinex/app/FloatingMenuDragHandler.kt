/*
 * Moves the floating menu by drag gestures, storing its position in two shared float states as
 * fractions of the available width and height.
 */
package com.fenvinex.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drags the floating menu, keeping its position as fractions (0..1) of the available span. */
internal class FloatingMenuDragHandler(
    private val fx: MutableFloatState,
    private val spanX: State<Float>,
    private val fy: MutableFloatState,
    private val spanY: State<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Each delta is divided by its span, then clamped, so with spanX 500 a 50-pixel drag adds
        // 0.1 to fx, stopping at 1.
        detectDragGestures(onDrag = { ch, drag ->
            ch.consume()
            fx.floatValue = (fx.floatValue + drag.x / spanX.value).coerceIn(0f, 1f)
            fy.floatValue = (fy.floatValue + drag.y / spanY.value).coerceIn(0f, 1f)
        })
    }
}

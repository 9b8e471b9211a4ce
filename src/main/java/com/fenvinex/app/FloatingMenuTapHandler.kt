/*
 * Flips a shared open flag on each tap, so the floating menu opens and closes in turn.
 */
package com.fenvinex.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Toggles the floating menu open or closed on each tap. */
internal class FloatingMenuTapHandler(private val openState: MutableState<Boolean>) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // The new value is read from the current one, so two taps restore it.
        detectTapGestures(onTap = { openState.value = !openState.value })
    }
}

package com.fenvinex.app

import android.view.Display

/**
 * Null or any unlisted state, including STATE_ON, counts as on.
 */
object ScreenState {
    /** Whether a display state means the screen is off, dozing or suspended. */
    fun isOff(state: Int?) = state == Display.STATE_OFF ||
        state == Display.STATE_DOZE ||
        state == Display.STATE_DOZE_SUSPEND ||
        state == Display.STATE_ON_SUSPEND
}

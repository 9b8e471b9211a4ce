/*
 * Mirrors the screen like ProjectionDisplay, but the VirtualDisplay comes from DisplayManager:
 * created on the first non-null surface, then reused with its surface swapped and its size
 * changed.
 */
package com.fenvinex.media

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.Surface

/** Mirror the screen through DisplayManager.createVirtualDisplay.
 *  A single VirtualDisplay is created on first use and resized afterwards. */
class SystemMirrorDisplay(
    private val displayManager: DisplayManager,
    private val densityDpi: Int,
    private val name: String = "FenviNexMirror",
) : CaptureDisplay {

    private var display: VirtualDisplay? = null

    override fun show(surface: Surface?, width: Int, height: Int) {
        val d = display
        if (d == null) {
            if (surface != null) {
                display = displayManager.createVirtualDisplay(
                    name,
                    width, height, densityDpi,
                    surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                )
            }
        } else {
            // A null surface detaches the encoder but keeps the display, so the next show only
            // reattaches.
            d.surface = surface
            if (surface != null) {
                d.resize(width, height, densityDpi)
            }
        }
    }

    override fun release() {
        // Clearing the field lets a later show build a new display, and a second release does
        // nothing.
        display?.release()
        display = null
    }
}

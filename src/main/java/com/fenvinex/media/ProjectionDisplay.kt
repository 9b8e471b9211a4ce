/*
 * Mirrors the screen through a MediaProjection into whatever Surface show() is given, creating one
 * VirtualDisplay on the first non-null surface and afterwards only swapping or resizing it.
 */
package com.fenvinex.media

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.view.Surface

/** Mirror the entire screen via MediaProjection.
 *
 *  We keep the VirtualDisplay alive across encoder reconfigures and just swap its
 *  inner Surface. */
class ProjectionDisplay(
    private val projection: MediaProjection,
    private val densityDpi: Int,
    private val name: String = "FenviNex",
) : CaptureDisplay {

    private var display: VirtualDisplay? = null

    override fun show(surface: Surface?, width: Int, height: Int) {
        val d = display
        if (d == null) {
            // A null surface before any display exists is ignored, so a pause before the first
            // start creates nothing.
            if (surface != null) {
                display = projection.createVirtualDisplay(
                    name,
                    width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null,
                )
            }
        } else {
            d.surface = surface
            if (surface != null) {
                // Resize only when attaching; a detach from pause() passes 0x0, which must not
                // reach resize.
                d.resize(width, height, densityDpi)
            }
        }
    }

    override fun release() {
        display?.release()
        display = null
    }
}

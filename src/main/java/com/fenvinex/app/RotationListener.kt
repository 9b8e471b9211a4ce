package com.fenvinex.app

import android.hardware.display.DisplayManager
import android.view.Display
import com.fenvinex.protocol.SenderClient

/**
 * Tells the board the phone's new screen size when it rotates. While the cast is paused the
 * size is only recorded; the resume sends it.
 */
internal class RotationListener(
    private val dm: DisplayManager,
    private val client: SenderClient,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
        if (displayId != Display.DEFAULT_DISPLAY) return
        // An off or dozing screen is the screen receiver's business, not a rotation.
        if (ScreenState.isOff(dm.getDisplay(displayId)?.state)) return
        val size = DeviceInfo.screenSize(CastController.appContext)
        if (size == CastController.lastScreen) return
        CastController.lastScreen = size
        if (CastController.keeper?.isPaused == true) return
        CastController.sentScreen = size
        client.sendScreenSize(size.first, size.second)
    }
}

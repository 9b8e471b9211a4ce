package com.fenvinex.media

import android.view.Surface

/** Abstraction over where capture frames come from - either display mirroring via
 *  DisplayManager.createVirtualDisplay or MediaProjection.createVirtualDisplay.
 *  Both targets render into the encoder's input Surface.
 *
 *  ScreenEncoder feeds this with (surface, width, height) on every (re)configure. */
interface CaptureDisplay {
    /** Attach (or detach, with surface==null) the encoder's input surface and the
     *  intended pixel dimensions. Implementations create the underlying VirtualDisplay
     *  on first use and resize it afterwards. */
    fun show(surface: Surface?, width: Int, height: Int)

    /** Tear down everything. Idempotent. */
    fun release()
}

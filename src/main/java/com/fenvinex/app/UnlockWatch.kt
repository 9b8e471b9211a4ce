package com.fenvinex.app

import com.fenvinex.protocol.SenderClient

/**
 * Re-checks every [CastController.UNLOCK_CHECK_MS] while the screen is on but the keyguard is
 * still up, and resumes the live picture once it is gone.
 */
internal class UnlockWatch(
    private val keeper: PictureKeeper,
    private val client: SenderClient,
) : Runnable {
    override fun run() {
        // Resumed some other way, or unlocked: the watch ends.
        if (!keeper.isPaused || !CastController.keyguardLocked()) {
            CastController.unlockWatch = null
            CastController.screenUsable(client, keeper)
            return
        }
        CastController.main.postDelayed(this, CastController.UNLOCK_CHECK_MS)
    }
}

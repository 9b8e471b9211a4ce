package com.fenvinex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenvinex.protocol.SenderClient

/** The phone's screen going off, coming on and being unlocked, for the cast's duration. */
internal class ScreenStateReceiver(
    private val client: SenderClient,
    private val keeper: PictureKeeper,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> CastController.screenWentOff(client, keeper)
            // An unlock finds the keyguard down, so screenOn resumes at once.
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> CastController.screenOn(client, keeper)
        }
    }
}

package com.fenvinex.app

import com.fenvinex.protocol.AudioFocus
import com.fenvinex.protocol.Auth
import com.fenvinex.protocol.ControlStatus
import com.fenvinex.protocol.ErrorMessage
import com.fenvinex.protocol.FilesReady
import com.fenvinex.protocol.Layout
import com.fenvinex.protocol.Qos
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.SenderListener
import com.fenvinex.protocol.Stop
import com.fenvinex.protocol.StreamConfig
import com.fenvinex.protocol.ViewConfig
import com.fenvinex.protocol.Welcome

/**
 * The listener of the client [CastController.connect] opens. Each board message goes to the
 * CastController member made for it, on the client's thread. A client that is no longer the
 * current one is not heard, so a late callback of a dropped link changes nothing.
 */
internal class ConnectListener : SenderListener {
    @Volatile private var client: SenderClient? = null

    /** The client this listener serves, known only after the client is built. */
    fun setClient(c: SenderClient) {
        client = c
    }

    private fun current(): Boolean = client != null && client === CastController.client

    override fun onWelcome(welcome: Welcome) { if (current()) CastController.handleWelcome(welcome) }
    override fun onAuth(auth: Auth) { if (current()) CastController.handleAuth(auth) }
    override fun onStreamConfig(config: StreamConfig) { if (current()) CastController.handleStreamConfig(config) }
    override fun onLayout(layout: Layout) { if (current()) CastController.handleLayout(layout) }
    override fun onKeyframeRequest() { if (current()) CastController.encoder?.requestKeyframe() }

    override fun onVideoConfig(config: ByteArray) { if (current()) CastController.viewDecoder?.onConfig(config) }
    override fun onVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        if (current()) CastController.viewDecoder?.onFrame(ptsUs, keyframe, data, offset, length)
    }
    override fun onAudioFocus(focus: AudioFocus) { if (current()) CastController.handleAudioFocus(focus.focused) }
    override fun onQos(qos: Qos) { if (current()) CastController.quality?.onQos(qos) }
    override fun onViewConfig(config: ViewConfig) { if (current()) CastController.handleViewConfig(config) }
    override fun onControlStatus(status: ControlStatus) { if (current()) CastController.handleControlStatus(status) }
    override fun onError(error: ErrorMessage) { if (current()) CastController.handleError(error) }

    /** Files the board has ready for this phone are fetched over their own link. */
    override fun onFilesReady(ready: FilesReady) {
        if (!current()) return
        val board = CastController.currentBoard() ?: return
        PhoneFiles.fetch(CastController.appContext, board, ready)
    }

    override fun onStop(stop: Stop) { if (current()) CastController.handleStop(stop) }
    override fun onClosed(error: Throwable?) { if (current()) CastController.handleClosed() }
}

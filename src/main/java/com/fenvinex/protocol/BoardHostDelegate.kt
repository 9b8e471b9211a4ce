package com.fenvinex.protocol

/**
 * Platform hooks the orchestrator needs but cannot know about on its own:
 * who the operator trusts, what the decoder can actually do, and where the
 * files go.
 */
interface BoardHostDelegate {
    /** Devices the user has approved before. */
    fun isTrusted(deviceId: String): Boolean
    /** Devices explicitly refused. */
    fun isRefused(deviceId: String): Boolean = false
    /** Ask the board's operator. */
    fun requestApproval(session: CastSession, decide: (Boolean) -> Unit)

    /**
     * Defaults to false, so no device holds control unless the host grants it.
     */
    fun isControlAllowed(deviceId: String): Boolean = false
    /** A viewer asked for control; denied unless overridden. */
    fun requestControl(session: CastSession, decide: (Boolean) -> Unit) {
        // The default answers at once, so a control request never waits on anyone.
        decide(false)
    }

    /** Null when no stats are available. */
    fun decoderStats(session: CastSession): DecoderStats? = null

    /**
     * Media hooks default to no-ops, so a host overrides only what it plays.
     */
    fun onAudioConfig(session: CastSession, config: ByteArray) {}
    fun onAudioFrame(session: CastSession, ptsUs: Long, data: ByteArray, offset: Int, length: Int) {}
    fun onAudioFocusChanged(session: CastSession?) {}
    fun onAudioVolume(session: CastSession) {}

    fun onVideoConfig(session: CastSession, config: ByteArray) {}
    fun onVideoFrame(session: CastSession, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {}
    fun onLayoutChanged(tiles: Map<Int, Rect>, maximized: Int?) {}

    fun onViewersChanged(viewers: List<CastSession>, controller: CastSession?) {}
    fun onCastStarted(session: CastSession) {}
    fun onCastStopped(session: CastSession) {}
    fun onSessionClosed(session: CastSession) {}

    fun onControlAllowed(session: CastSession) {}
    fun onControlRequestCancelled(session: CastSession) {}
    /**
     * Null means the host offers no file hub.
     */
    fun fileHub(): FileHub? = null

    /** A trusted, authenticated Hello. */
    fun onTrusted(hello: Hello) {}

    fun mayAsk(session: CastSession): Boolean = true

    /**
     * With these defaults no pin is required and any pin passes checkPin.
     */
    fun pinRequired(): Boolean = false

    fun checkPin(session: CastSession, pin: String): Boolean = true
    /** The pin was given and was not it. */
    fun onPinFailed(session: CastSession) {}
}

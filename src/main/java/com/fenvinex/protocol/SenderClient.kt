/*
 * Opens a socket to the receiver, wraps it in TLS when an identity is given, hands it to a
 * PspConnection and queues the hello as the first message. After that, each typed send call
 * forwards on stream 0 and returns false when there is no connection. Messages coming back pass
 * through onControl and the media callbacks to the SenderListener, except Ping and Bye, which are
 * handled here. The welcome and boardFingerprint fields are volatile so other threads can read
 * them. connect must come before any send, and close sends Bye before shutting down.
 */
package com.fenvinex.protocol

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import javax.net.SocketFactory

/**
 * Client side of the protocol: connects to the receiver, sends the hello, then exposes
 * typed send calls. Usable both for casting to a board and for viewing/controlling it.
 *
 * When an [identity] is given, the connection is upgraded to TLS and the board's
 * certificate fingerprint is recorded ([expectedBoard] is handed to the handshake).
 */
class SenderClient(
    private val hello: Hello,
    private val listener: SenderListener,
    private val identity: TlsIdentity? = null,
    private val sendBufferBytes: Int = 128 * 1024,
    private val socketFactory: SocketFactory = SocketFactory.getDefault(),
) : ConnectionListener {
    /**
     * Null until connect succeeds, so send calls made earlier return false instead of throwing;
     * close does not reset it, so isConnected relies on the connection's own isOpen.
     */
    @Volatile private var connection: PspConnection? = null
    @Volatile var welcome: Welcome? = null
        private set
    val isConnected: Boolean
        get() = connection?.isOpen == true

    /** Micros of the last socket write, or 0 when not connected. */
    val lastWriteMicros: Long get() = connection?.lastWriteMicros ?: 0L

    /** Takes the peak write duration recorded by the connection, or 0 when not connected. */
    fun takePeakWriteMicros(): Long = connection?.takePeakWriteMicros() ?: 0L

    /**
     * Written only on the TLS path, from the handshake result; it stays null on plain connections.
     */
    @Volatile var boardFingerprint: String? = null
        private set

    fun connect(host: String, port: Int = Protocol.PORT_CONTROL, timeoutMs: Int = 4000,
                expectedBoard: String? = null) {
        val raw = socketFactory.createSocket()
        // Applied before connecting; a value of 0 or less keeps the platform default.
        if (sendBufferBytes > 0) raw.sendBufferSize = sendBufferBytes
        // The try covers both the TCP connect and the TLS handshake, so the raw socket is closed
        // if either throws an IOException.
        val socket = try {
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            if (identity != null) {
                // A mismatch with expectedBoard is left for the handshake to handle.
                val tls = PspTls.connectClient(raw, host, port, identity, expectedBoard, timeoutMs)
                boardFingerprint = tls.boardFingerprint
                tls.socket
            } else raw
        } catch (e: IOException) {
            runCatching { raw.close() }   // don't leak the socket on a failed connect
            throw e
        }
        // The connection is stored before start and the hello is sent after it, so the hello is
        // the first message queued on a running connection.
        val c = PspConnection(socket, this, "sender")
        connection = c
        c.start()
        c.send(hello)
    }

    fun startCast(request: CastStart) = connection?.send(request) ?: false
    /**
     * stopCast and stopView send an identical Stop, so the receiver cannot tell them apart by
     * content.
     */
    fun stopCast() = connection?.send(Stop("stopped_by_user")) ?: false
    fun sendScreenSize(width: Int, height: Int) = connection?.send(ScreenSize(width, height)) ?: false

    fun sendAudioConfig(config: ByteArray) = connection?.sendAudioConfig(streamId = 0, config = config) ?: false
    /**
     * Clamped to 0..1, so 1.5 is sent as 1.0 and -0.2 as 0.0.
     */
    fun sendAudioVolume(level: Float) = connection?.send(AudioVolume(level.coerceIn(0f, 1f))) ?: false
    fun sendAudioFrame(ptsUs: Long, data: ByteArray, offset: Int = 0, length: Int = data.size) =
        connection?.sendAudioFrame(streamId = 0, ptsUs = ptsUs, data = data, offset = offset, length = length) ?: false

    fun sendPin(pin: String) = connection?.send(PinEntry(pin)) ?: false

    fun startView(request: ViewStart) = connection?.send(request) ?: false
    fun stopView() = connection?.send(Stop("stopped_by_user")) ?: false
    fun requestControl() = connection?.send(ControlRequest) ?: false
    fun releaseControl() = connection?.send(ControlRelease) ?: false
    fun sendInput(event: InputEvent) = connection?.sendInput(event) ?: false
    fun requestKeyframe() = connection?.send(KeyframeRequest) ?: false

    fun sendVideoConfig(config: ByteArray) = connection?.sendVideoConfig(streamId = 0, config = config) ?: false
    /** Sends a frame straight from a buffer, without a byte array. */
    fun sendVideoFrame(ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer) =
        connection?.sendVideoFrame(streamId = 0, ptsUs = ptsUs, keyframe = keyframe, buffer = buffer) ?: false
    fun sendVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int = 0, length: Int = data.size) =
        connection?.sendVideoFrame(streamId = 0, ptsUs = ptsUs, keyframe = keyframe, data = data, offset = offset, length = length) ?: false

    /**
     * Returns silently when never connected; Bye is queued before closeAfterPending so it goes out
     * ahead of the close.
     */
    fun close() {
        val c = connection ?: return
        c.send(Bye("closed_by_user"))
        c.closeAfterPending()
    }

    /**
     * Welcome is stored before the listener runs, so the listener can already read it. Ping gets a
     * Pong with the current wall-clock millis and the ping's ts echoed back. A Bye from the peer
     * closes the connection. Other message types are ignored.
     */
    override fun onControl(connection: PspConnection, message: ControlMessage) {
        when (message) {
            is Welcome -> { welcome = message; listener.onWelcome(message) }
            is Auth -> listener.onAuth(message)
            is StreamConfig -> listener.onStreamConfig(message)
            is Layout -> listener.onLayout(message)
            is KeyframeRequest -> listener.onKeyframeRequest()
            is AudioFocus -> listener.onAudioFocus(message)
            is Qos -> listener.onQos(message)
            is ViewConfig -> listener.onViewConfig(message)
            is ControlStatus -> listener.onControlStatus(message)
            is Ping -> connection.send(Pong(System.currentTimeMillis(), message.ts))
            is ErrorMessage -> listener.onError(message)
            is FilesReady -> listener.onFilesReady(message)
            is Stop -> listener.onStop(message)
            is Bye -> connection.close()
            else -> {}
        }
    }

    override fun onInput(connection: PspConnection, event: InputEvent) = listener.onInput(event)

    /**
     * The stream id is dropped; the listener only sees the config bytes.
     */
    override fun onVideoConfig(connection: PspConnection, streamId: Int, config: ByteArray) =
        listener.onVideoConfig(config)

    override fun onVideoFrame(connection: PspConnection, streamId: Int, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) =
        listener.onVideoFrame(ptsUs, keyframe, data, offset, length)

    override fun onClosed(connection: PspConnection, error: Throwable?) = listener.onClosed(error)
}

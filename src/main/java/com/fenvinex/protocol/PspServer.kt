package com.fenvinex.protocol

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/**
 * TLS listener with mutual auth (default port 47800).
 * Admission control:
 *
 *  - Handshakes run on their own threads so one slow client can never stall
 *    `accept()`; the board host sees sockets after the handshake completes.
 *  - An admission check ([admit]) runs before any handshake work is
 *    spawned; the server's `maxHandshakes` ceiling bounds the damage from
 *    floods that rotate source addresses.
 *  - `SO_RCVTIMEO` bounds the handshake itself against
 *    connect-and-go-silent exhaustion.
 *  - The trust manager accepts any client certificate, so authentication is
 *    left to the layer above TLS.
 */
class PspServer(
    private val identity: TlsIdentity,
    private val host: BoardHost,
    private val port: Int = Protocol.PORT_CONTROL,
    private val bindAddress: InetAddress? = null,
    private val handshakeTimeoutMs: Int = 8_000,
    private val maxHandshakes: Int = 16,
    private val admit: (InetAddress) -> Boolean = { true },
) : Closeable {
    private var server: SSLServerSocket? = null
    private val handshaking = AtomicInteger(0)

    /** Binds and starts accepting; returns the actual port (for port 0 / tests). */
    fun start(): Int {
        val ss = PspTls.context(identity, PspTls.AcceptAnyClient()).serverSocketFactory
            .createServerSocket() as SSLServerSocket
        ss.reuseAddress = true
        // A null bindAddress binds the wildcard address. Up to 50 connections may queue before
        // accept().
        ss.bind(InetSocketAddress(bindAddress, port), 50)
        ss.enabledProtocols = PspTls.protocolsFor(ss.supportedProtocols)
        ss.enabledCipherSuites = PspTls.suitesFor(ss.supportedCipherSuites)
        ss.needClientAuth = true // mutual auth: the client MUST present a cert
        server = ss
        // Daemon threads do not keep the JVM alive after the rest of the program exits.
        Thread({ acceptLoop(ss) }, "psp-accept").apply { isDaemon = true; start() }
        return ss.localPort
    }

    private fun acceptLoop(ss: SSLServerSocket) {
        while (!ss.isClosed) {
            val socket = try {
                ss.accept() as SSLSocket
            } catch (_: Exception) {
                // accept() throws once close() shuts the server socket, and any other accept
                // failure also ends the loop and its thread.
                return
            }
            // Admission before any crypto runs; a failing check refuses the peer.
            val allowed = runCatching { admit(socket.inetAddress) }.getOrDefault(false)
            if (!allowed) {
                runCatching { socket.close() }
                continue
            }
            // Global ceiling: a flood rotating source addresses still gets
            // bounded here, each rejected socket closed before a thread exists.
            if (handshaking.incrementAndGet() > maxHandshakes) {
                // Undo the increment so the count covers only sockets whose handshake thread was
                // started; secure() gives that slot back in its finally block.
                handshaking.decrementAndGet()
                runCatching { socket.close() }
                continue
            }
            Thread({ secure(socket) }, "psp-handshake").apply { isDaemon = true; start() }
        }
    }

    /** Handshake with a bounded read timeout, then hand off to the board. */
    private fun secure(socket: SSLSocket) {
        try {
            socket.soTimeout = handshakeTimeoutMs
            socket.startHandshake() // explicit: first I/O would do it anyway, but here the timeout applies
            // Zero means no read timeout, so an idle but established connection is not cut off
            // after the board takes it.
            socket.soTimeout = 0
            host.attach(socket)
        } catch (_: Exception) {
            // A failed or timed-out handshake closes the socket here, and the board never sees it.
            runCatching { socket.close() }
        } finally {
            handshaking.decrementAndGet()
        }
    }

    override fun close() {
        server?.close() // SSLServerSocket.close unblocks a pending accept()
    }
}

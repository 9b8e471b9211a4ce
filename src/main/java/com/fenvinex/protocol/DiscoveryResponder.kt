package com.fenvinex.protocol

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

/**
 * Answers [Discovery] queries from local subnets with the current [BoardAnnouncement],
 * rate-limited by [limiter].
 */
class DiscoveryResponder @Throws(SocketException::class) constructor(
    private val announcement: () -> BoardAnnouncement,
    port: Int = Protocol.PORT_DISCOVERY_UDP,
    /** The subnets a query must come from to be answered. */
    private val subnets: () -> List<Subnet> = Subnet::local,
    private val limiter: RateLimiter = RateLimiter(ANSWERS_PER_SECOND, ANSWER_BURST),
) : Closeable {
    /**
     * Created unbound so reuseAddress can be set before bind, where it takes effect.
     */
    private val socket: DatagramSocket = DatagramSocket(null)
    /** The bound port; differs from [port] when port 0 asks for an ephemeral one. */
    val localPort: Int
    private val thread: Thread
    private var cachedSubnets: List<Subnet> = emptyList()
    private var subnetsReadNs = 0L

    init {
        try {
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
        } catch (e: Exception) {
            // The constructor throws, so no one else is left to close the socket.
            socket.close()
            throw e
        }
        localPort = socket.localPort
        // Daemon, so it never keeps the JVM alive. It runs only after start().
        thread = Thread({ loop() }, "psp-discovery").apply { isDaemon = true }
    }

    fun start(): DiscoveryResponder {
        thread.start()
        return this
    }

    private fun loop() {
        // A query needs only 5 bytes. Anything longer is cut to 64 and then fails the exact-length
        // check in isQuery.
        val buf = ByteArray(64)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                // close() from another thread makes receive throw SocketException.
                return  // close() — the normal way out
            } catch (_: Exception) {
                continue  // nothing received may take this loop down
            }
            if (!Discovery.isQuery(buf, packet.length)) continue  // malformed → dropped, never crashes
            // Locality is checked first, so queries from outside the subnets never use up limiter
            // tokens.
            if (!isLocal(packet.address) || !limiter.tryTake()) continue
            try {
                // The announcement is read afresh for each answer, so it reflects the current
                // state.
                val answer = Discovery.answerPacket(announcement())
                socket.send(DatagramPacket(answer, answer.size, packet.address, packet.port))
            } catch (_: Exception) {
                // a failed answer is skipped; the loop keeps serving
            }
        }
    }

    /**
     * Answers only go to senders inside one of the local subnets, so nobody outside them is
     * ever sent anything.
     */
    private fun isLocal(sender: InetAddress): Boolean {
        val nowNs = System.nanoTime()
        // A zero read time means the subnets were never read. Only this loop thread reads and
        // writes these fields.
        if (subnetsReadNs == 0L || nowNs - subnetsReadNs > SUBNETS_REFRESH_NS) {
            // A failing subnet read counts as no subnets rather than ending the loop.
            cachedSubnets = runCatching(subnets).getOrElse { emptyList() }
            subnetsReadNs = nowNs
        }
        return cachedSubnets.any { it.contains(sender) }
    }

    override fun close() {
        socket.close()
    }

    companion object {
        /** Default rate and burst of answers sent. */
        const val ANSWERS_PER_SECOND = 10.0
        const val ANSWER_BURST = 20.0

        /** How long the subnet list is cached before it is read again. */
        private const val SUBNETS_REFRESH_NS = 5_000_000_000L
    }
}

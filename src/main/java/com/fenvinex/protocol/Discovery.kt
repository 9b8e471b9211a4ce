package com.fenvinex.protocol

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * LAN-discovery exchange on its own UDP port: a query is the magic plus `Q`, an answer is the
 * magic plus `A` followed by a JSON [BoardAnnouncement].
 *
 * A malformed datagram is dropped, not thrown.
 */
object Discovery {
    /** `PSD1`, the prefix every discovery datagram starts with. */
    private val MAGIC = "PSD1".toByteArray(Charsets.US_ASCII)
    private const val QUERY: Byte = 'Q'.code.toByte()
    private const val ANSWER: Byte = 'A'.code.toByte()

    /**
     * Five bytes in all: the four magic bytes, then `Q`.
     */
    fun queryPacket(): ByteArray = MAGIC + QUERY

    fun answerPacket(announcement: BoardAnnouncement): ByteArray =
        MAGIC + ANSWER +
            ControlCodec.json.encodeToString(BoardAnnouncement.serializer(), announcement)
                .toByteArray(Charsets.UTF_8)

    // Strictly QUERY and strictly 5 bytes: any longer datagram starting with the magic is not a query.
    fun isQuery(data: ByteArray, length: Int): Boolean =
        length == MAGIC.size + 1 && hasMagic(data) && data[MAGIC.size] == QUERY

    // Anything that does not parse as an announcement is ignored.
    fun parseAnswer(data: ByteArray, length: Int): BoardAnnouncement? {
        // The length check comes before the type byte is read. An empty or invalid body makes
        // decoding throw, and that gives null.
        if (length < MAGIC.size + 1 || !hasMagic(data) || data[MAGIC.size] != ANSWER) return null
        return try {
            // The JSON body starts after the 5-byte header. A 105-byte answer gives 100 bytes of
            // JSON.
            ControlCodec.json.decodeFromString(
                BoardAnnouncement.serializer(),
                String(data, MAGIC.size + 1, length - MAGIC.size - 1, Charsets.UTF_8),
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun hasMagic(data: ByteArray): Boolean =
        data.size >= MAGIC.size && MAGIC.indices.all { data[it] == MAGIC[it] }

    /**
     * Sends a query to each of [targets] and returns every board that answers within [timeoutMs].
     */
    @Throws(IOException::class)
    fun scan(targets: List<InetAddress>, port: Int = Protocol.PORT_DISCOVERY_UDP, timeoutMs: Int = 1500): List<FoundBoard> {
        // Insertion order keeps boards in the order their first answer arrived.
        val found = LinkedHashMap<String, FoundBoard>()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            val query = queryPacket()
            for (target in targets) {
                // A failed send to one target does not stop the queries to the rest.
                try { socket.send(DatagramPacket(query, query.size, target, port)) } catch (_: Exception) {}
            }
            // A longer answer is cut to 2048 bytes by receive, then fails to parse and is dropped.
            val buf = ByteArray(2048)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                // The receive timeout is reset to what is left, so the whole wait stays within
                // timeoutMs. It is always above 0 here, because a timeout of 0 would block
                // forever.
                socket.soTimeout = remaining.toInt()
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                val announcement = parseAnswer(buf, packet.length) ?: continue  // malformed → drop
                // Keyed by the announced id, not the address, so each board is listed once.
                found.putIfAbsent(announcement.id, FoundBoard(announcement, packet.address.hostAddress))
            }
        }
        return found.values.toList()
    }
}

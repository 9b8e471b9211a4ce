package com.fenvinex.protocol

/**
 * Boards from both discovery paths, merged. Where the same id turns up in
 * both, the UDP scan's entry is kept.
 */
class BoardList {
    private val lock = Any()
    private val mdns = LinkedHashMap<String, FoundBoard>()
    private var udp: Map<String, FoundBoard> = emptyMap()

    fun onMdnsFound(board: FoundBoard) = synchronized(lock) { mdns[board.announcement.id] = board }
    fun onMdnsLost(id: String) = synchronized(lock) { mdns.remove(id) }
    /**
     * Each scan replaces the previous UDP result as a whole.
     */
    fun onUdpScan(found: List<FoundBoard>) =
        synchronized(lock) { udp = found.associateBy { it.announcement.id } }

    fun clear() = synchronized(lock) {
        mdns.clear()
        udp = emptyMap()
    }

    /**
     * Map plus keeps the right-hand entry on a shared id, so UDP wins; ties on lowercase name fall
     * back to id.
     */
    fun boards(): List<FoundBoard> = synchronized(lock) {
        (mdns + udp).values.sortedWith(compareBy({ it.announcement.name.lowercase() }, { it.announcement.id }))
    }
}

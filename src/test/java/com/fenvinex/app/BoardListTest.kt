/*
 * Checks how BoardList merges mDNS finds with UDP scan results, read back as name@address in list
 * order.
 */
package com.fenvinex.app

import com.fenvinex.protocol.BoardAnnouncement
import com.fenvinex.protocol.BoardList
import com.fenvinex.protocol.FoundBoard
import org.junit.Assert.assertEquals
import org.junit.Test

class BoardListTest {
    private fun found(id: String, name: String, address: String) = FoundBoard(BoardAnnouncement(id, name), address)
    private fun BoardList.shown() = boards().map { "${it.announcement.name}@${it.address}" }

    @Test
    fun scanWinsOverMdnsAndEachScanReplacesTheLast() {
        val list = BoardList()
        list.onMdnsFound(found("1", "room b", "10.0.0.1"))
        list.onMdnsFound(found("2", "Room A", "10.0.0.2"))
        // The scan's entry for id 1 hides the mDNS one, and the list is not in arrival order.
        list.onUdpScan(listOf(found("1", "Room B", "10.0.0.9")))
        assertEquals(listOf("Room A@10.0.0.2", "Room B@10.0.0.9"), list.shown())
        // An empty scan drops its entries, so id 1 shows its mDNS name and address again.
        list.onUdpScan(emptyList())
        list.onMdnsLost("2")
        assertEquals(listOf("room b@10.0.0.1"), list.shown())
    }
}

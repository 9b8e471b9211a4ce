package com.fenvinex.protocol

/**
 * A board announcement together with the address it was found at.
 */
data class FoundBoard(val announcement: BoardAnnouncement, val address: String)

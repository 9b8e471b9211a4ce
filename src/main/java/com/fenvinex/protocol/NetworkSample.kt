package com.fenvinex.protocol

/**
 * What one adaptation step learns about the network:
 *  • [sendDelayMs] — how long the transport took to accept the frame.
 *  • [qos]         — an optional [Qos] reading, or null when none is available.
 */
data class NetworkSample(
    val sendDelayMs: Float,
    val qos: Qos? = null,
)

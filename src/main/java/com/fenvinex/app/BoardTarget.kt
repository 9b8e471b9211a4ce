package com.fenvinex.app

import com.fenvinex.protocol.Protocol

/** A board address, pre-resolved. */
data class BoardTarget(
    val address: String,
    val port: Int = Protocol.PORT_CONTROL,
    val fingerprint: String? = null,
    val name: String = address,
)

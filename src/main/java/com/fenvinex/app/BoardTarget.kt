package com.fenvinex.app

/** A board address, pre-resolved. */
data class BoardTarget(
    val address: String,
    val port: Int = 47800,
    val fingerprint: String? = null,
    val name: String = address,
)

package com.fenvinex.protocol

import java.net.InetAddress
import java.net.NetworkInterface

/** A network address together with its prefix length. */
data class Subnet(val address: InetAddress, val prefixLength: Int) {
    /** True if [other] shares the first [prefixLength] bits with [address]. */
    fun contains(other: InetAddress): Boolean {
        val a = address.address
        val b = other.address
        // IPv4 and IPv6 addresses differ in length and never match.
        if (a.size != b.size) return false
        // Out-of-range prefixes are clamped, so a negative prefix matches any same-family address.
        val bits = prefixLength.coerceIn(0, a.size * 8)
        var i = 0
        while (i < bits / 8) { if (a[i] != b[i]) return false; i++ }
        val rem = bits % 8
        if (rem == 0) return true
        // With 3 leftover bits the mask is 0xE0, so only the top three bits of the next byte are
        // compared.
        val mask = (0xFF shl (8 - rem)) and 0xFF
        return (a[bits / 8].toInt() and mask) == (b[bits / 8].toInt() and mask)
    }

    companion object {
        /** Subnets of this device's interfaces that are up; empty on failure. */
        fun local(): List<Subnet> = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp }.getOrDefault(false) }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { ia ->
                    val addr = ia.address ?: return@mapNotNull null
                    Subnet(addr, ia.networkPrefixLength.toInt())
                }
        } catch (e: Exception) {
            emptyList()
        }
    }
}

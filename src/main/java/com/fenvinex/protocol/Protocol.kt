package com.fenvinex.protocol

/** Compile-time constants for the FenviNex protocol. */
object Protocol {

    /** Control plane (PSP) TCP port. */
    const val PORT_CONTROL = 47800

    /** Media plane TCP port. */
    const val PORT_MEDIA = 47801

    /** Discovery queries (UDP) and mDNS service type. */
    const val PORT_DISCOVERY_UDP = 47802
    const val MDNS_SERVICE_TYPE = "_fenvinex._tcp"

    /**
     * Both bounds are 1, so version 1 is the only version in range.
     */
    const val VERSION_MIN = 1
    const val VERSION_MAX = 1
}

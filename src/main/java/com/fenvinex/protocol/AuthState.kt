/*
 * Holds the exact lowercase strings that Auth.state carries on the wire, one for each join
 * outcome.
 */
package com.fenvinex.protocol

/** Values of [Auth.state]. */
object AuthState {
    const val APPROVED = "approved"
    const val DENIED = "denied"
    const val BUSY = "busy"
    const val PENDING = "pending"
    const val PIN_REQUIRED = "pin_required"
}

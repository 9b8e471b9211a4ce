/*
 * Plain strings, not an enum, so a decoded ControlStatus.state may hold any other value.
 */
package com.fenvinex.protocol

/** String constants for [ControlStatus.state]. */
object ControlState {
    const val PENDING = "pending"
    const val GRANTED = "granted"
    const val VIEW_ONLY = "view_only"
    const val BUSY = "busy"
    const val UNAVAILABLE = "unavailable"
}

/*
 * Holds compile-time string constants, one per refusal, limit breach, I/O failure or cancellation
 * outcome, which peers send and must match exactly as written.
 */
package com.fenvinex.protocol

/**
 * Stable reason tokens exchanged between peers.
 */
object FileReason {
    const val NOT_ALLOWED = "not_allowed"

    const val BUSY = "busy"

    const val NO_SPACE = "no_space"

    const val TOO_MANY = "too_many"

    const val TOO_BIG = "too_big"

    const val BAD_NAME = "bad_name"

    const val WRITE_FAILED = "write_failed"

    const val READ_FAILED = "read_failed"

    const val NOT_FOUND = "not_found"

    const val CANCELLED = "cancelled"
}

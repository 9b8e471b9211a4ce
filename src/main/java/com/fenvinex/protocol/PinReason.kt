package com.fenvinex.protocol

/** Reasons a PIN attempt is refused. */
object PinReason {
    /**
     * Plain strings, so they compare equal to any identical string value.
     */
    const val FAILED = "pin_failed"

    const val WRONG = "wrong_pin"

    const val TIMEOUT = "pin_timeout"
}

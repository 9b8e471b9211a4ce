package com.fenvinex.protocol

import java.io.IOException

/** Thrown when a board no longer presents the identity it was expected to have. */
class BoardIdentityException(
    val expected: String,
    val actual: String?,
) : IOException(
    "Board identity changed: expected ${Fingerprint.short(expected)}, got " +
        (actual?.let(Fingerprint::short))
)

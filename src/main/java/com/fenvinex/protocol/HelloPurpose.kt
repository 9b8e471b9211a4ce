package com.fenvinex.protocol

/** Values for [Hello.purpose]. */
object HelloPurpose {
    /**
     * Wire value sent in Hello.purpose; peers must agree on this string.
     */
    const val FILES = "files"
}

package com.fenvinex.protocol

/** Values for [Hello.purpose]. */
public object HelloPurpose {
    /**
     * Wire value sent in Hello.purpose; peers must agree on this string.
     */
    public const val FILES: String = "files"
}

package com.fenvinex.protocol

import java.io.IOException
import java.io.InputStream

/** A file to send. [open] must be able to start at an offset, to resume a transfer. */
interface FileSource {
    val name: String
    /**
     * The sender reads exactly this many bytes.
     */
    val size: Long

    /** A stream positioned at [offset] (0 to start). For resume. */
    @Throws(IOException::class)
    fun open(offset: Long): InputStream
}

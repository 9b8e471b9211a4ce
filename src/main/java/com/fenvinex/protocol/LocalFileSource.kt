/*
 * Serves a local file as a FileSource, opening a new stream on each call.
 */
package com.fenvinex.protocol

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** A [FileSource] backed directly by a local file. */
class LocalFileSource(private val file: File, override val name: String = file.name) : FileSource {
    override val size: Long = file.length()

    override fun open(offset: Long): InputStream {
        val fis = FileInputStream(file)
        // Zero or negative offsets leave the stream at the file start.
        if (offset > 0) fis.channel.position(offset)
        return fis
    }
}

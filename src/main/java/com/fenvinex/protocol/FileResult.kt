package com.fenvinex.protocol

import java.io.File

/** How a transfer ended. */
sealed interface FileResult {

    /** All of the files were sent. */
    data class Sent(val count: Int, val bytes: Long) : FileResult

    /** The other device sent us [files], in [folder]. */
    data class Received(
        val from: String,
        val folder: File,
        val files: List<File>,
    ) : FileResult

    /** A machine reason, such as read_failed. */
    data class Failed(val reason: String) : FileResult
}

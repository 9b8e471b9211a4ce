package com.fenvinex.protocol

/**
 * Upper bounds on what one file may be and what one transfer may carry.
 */
data class FileLimits(
    /** Largest single file, in bytes (4 GiB). */
    val maxFileBytes: Long = 4 * GIB,
    /** Largest total across one send, in bytes (10 GiB). */
    val maxSendBytes: Long = 10 * GIB,
    /** Free space to keep untouched, in bytes (2 GiB). */
    val keepFreeBytes: Long = 2 * GIB,
    /** Most files in one send. */
    val maxFiles: Int = 1000,
) {
    companion object {
        /**
         * Kept as Long: 4 * GIB is 4,294,967,296, beyond Int range, so Int arithmetic would
         * overflow.
         */
        const val GIB: Long = 1024L * 1024 * 1024
    }
}

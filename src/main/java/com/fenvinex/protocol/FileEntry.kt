/*
 * Holds a file's name and its size in bytes, as a serializable value.
 */
package com.fenvinex.protocol

import kotlinx.serialization.Serializable

/**
 * Size is a Long, so sizes past the Int range still fit.
 */
@Serializable
data class FileEntry(val name: String, val size: Long)

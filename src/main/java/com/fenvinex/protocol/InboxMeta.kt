/*
 * Serializable inbox record: its file entries, folder, a done count and saved names.
 */
package com.fenvinex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxMeta(
    val files: List<FileEntry>,
    val folder: String,
    val done: Int = 0,
    val saved: List<String> = emptyList(),
)

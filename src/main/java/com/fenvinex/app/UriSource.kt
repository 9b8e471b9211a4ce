package com.fenvinex.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import com.fenvinex.protocol.FileSource
import com.fenvinex.protocol.ShareRules
import java.io.File
import java.io.InputStream

/**
 * Presents a content Uri as a seekable file. Each [open] dups one shared ParcelFileDescriptor and
 * seeks straight to the requested offset. The Uri and the /proc/self/fd link target of its descriptor
 * are checked by [ShareRules] before a source is handed out.
 */
internal class UriSource private constructor(
    private val pfd: ParcelFileDescriptor,
    override val name: String,
    override val size: Long,
) : FileSource {

    override fun open(offset: Long): InputStream {
        // Each stream wraps its own dup, so closing the stream never closes the shared descriptor.
        val input = ParcelFileDescriptor.AutoCloseInputStream(pfd.dup())
        // The dups share one file position, which an earlier stream may have moved, so a file of
        // known stat size is always sought, to zero too; a pipe (no stat size) starts where it is.
        if (offset > 0 || pfd.statSize >= 0) input.channel.position(offset.coerceAtLeast(0))
        return input
    }

    fun close() { runCatching { pfd.close() } }

    companion object {
        fun open(context: Context, uri: Uri): UriSource? {
            if (!ShareRules.allowedLink(
                    uri.scheme,
                    uri.authority,
                    uri.path,
                    context.packageName,
                )
            ) return null
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
            // The descriptor's link target is the file actually opened, so it is checked alongside
            // the Uri path; a failed readlink passes null.
            val target = runCatching { Os.readlink("/proc/self/fd/${pfd.fd}") }.getOrNull()
            val roots = buildList {
                val info = context.applicationInfo
                // Both raw and canonical forms are added so a symlinked data directory still
                // matches.
                for (raw in listOf(info.dataDir, info.deviceProtectedDataDir, "/data/data/${context.packageName}")) {
                    if (raw != null) {
                        add(raw)
                        runCatching { File(raw).canonicalPath }.getOrNull()?.let(::add)
                    }
                }
            }
            // A rejected descriptor is closed here so it is not leaked.
            if (!ShareRules.allowedFile(target, roots, context.packageName, uri.scheme != ContentResolver.SCHEME_CONTENT)) {
                pfd.close(); return null
            }
            var name: String? = null
            // statSize is negative when unknown; the provider's SIZE column is used only in that
            // case.
            var size = pfd.statSize
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    if (size < 0 && !cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
            // A source with no known size is refused, closing the descriptor first.
            if (size < 0) { pfd.close(); return null }
            return UriSource(pfd, name ?: uri.lastPathSegment ?: "file", size)
        }
    }
}

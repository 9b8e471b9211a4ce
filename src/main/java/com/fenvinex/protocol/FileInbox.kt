package com.fenvinex.protocol

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.time.ZoneId

/**
 * Saves a received send to disk, piece by piece.
 *
 * Parts land in `.incoming/` under a key built from the sender and the send id, one part file
 * per file being received, plus a track file named by the key that holds the send's file list,
 * the folder it lands in and how far along it is. The track file is only trusted again when a
 * later session comes back with the same file list. Each finished file moves from its part file
 * into the receive folder as soon as it is complete.
 *
 * A send keeps the folder it was begun under, so a resumed send does not move to another day's
 * folder.
 */
class FileInbox(
    val root: File,
    private val limits: FileLimits = FileLimits(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val freeBytes: () -> Long = { freeSpace(root) },
    private val zone: ZoneId = ZoneId.systemDefault(),
    /** How long an interrupted send's bytes are kept before they are thrown away. */
    private val keepPartialMs: Long = 30 * 60_000L,
    /**
     * Overrides where received files are stored. Takes the current time. When it is null or
     * returns null the folder is `Received/<day>` under [root].
     */
    private val folderFor: ((Long) -> File?)? = null,
) {
    val staging: File get() = File(root, ".incoming")

    /** Where files for a send received at [atMs] are stored. */
    fun receivedFolder(atMs: Long = now()): File =
        folderFor?.invoke(atMs) ?: File(File(root, "Received"), FileRules.dayFolder(atMs, zone))

    /**
     * Starts or resumes receiving [offer] from [deviceId]. A send with the same sender and id
     * continues from its staged parts when its file list matches the offer.
     */
    @Synchronized
    fun begin(deviceId: String, offer: FileOffer): Begin {
        if (!FileRules.validId(offer.id)) return Refused("bad_name")
        cleanOld()
        // Only letters and digits of the device id are kept, at most 16 of them, so the key cannot
        // carry a path separator; "ab:cd/12" becomes "abcd12".
        val key = "${deviceId.filter { it.isLetterOrDigit() }.take(16)}-${offer.id}"
        val metaFile = File(staging, "$key.json")
        var meta = runCatching {
            ControlCodec.json.decodeFromString<InboxMeta>(metaFile.readText())
        }.getOrNull()
        // A track file that does not describe a safe folder must not decide where bytes are written.
        if (meta != null && !trustedMeta(meta)) {
            deleteSend(key, meta.files.size)
            meta = null
        }
        // Resuming is only allowed on an identical file list; any other list drops the staged
        // parts, sized by the old list.
        if (meta != null && meta.files != offer.files) {
            deleteSend(key, meta.files.size)
            meta = null
        }

        val startIndex = meta?.done ?: 0
        var partLength = 0L
        if (meta != null && startIndex < offer.files.size) {
            val part = partFile(key, startIndex)
            if (part.exists()) partLength = part.length()
            if (partLength > offer.files[startIndex].size) { // longer than offered; start that file over
                part.delete()
                partLength = 0L
            }
        }

        // Bytes already on disk for this send. With sizes 10, 20, 30, done 1 and a 5 byte part,
        // this is 10 + 5 = 15.
        val already = offer.files.take(startIndex).sumOf { it.size } + partLength
        // A failing free space probe reads as -1, the same value freeSpace gives when the space is
        // unknown.
        val check = FileRules.check(offer.files, limits, runCatching { freeBytes() }.getOrDefault(-1), already)
        if (check != null) return Refused(check)

        // A continuing send keeps the folder it started under; a new one uses the current one.
        val folder = meta?.folder?.let(::File) ?: receivedFolder()

        if (!staging.isDirectory && !staging.mkdirs()) return Refused("write_failed")
        if (meta == null) meta = InboxMeta(offer.files, folder.absolutePath)
        val incoming = Incoming(this, key, metaFile, meta, folder, startIndex, partLength)
        // The track file is written before any bytes arrive, so a send cut off before its first
        // piece can still be resumed.
        incoming.saveMeta()
        return Accepted(incoming)
    }

    internal fun partFile(key: String, index: Int) = File(staging, "$key-$index.part")

    /**
     * Whether a staged track file can be trusted to name a folder to write into. Refuses a
     * folder outside the receive root, a track file with more finished files than it offered,
     * one claiming more saved paths than it has finished, or saved paths outside its folder.
     */
    internal fun trustedMeta(meta: InboxMeta): Boolean = try {
        val folder = File(meta.folder).canonicalFile
        val rootDir = root.canonicalFile
        // A folder counts when it is the current receive folder, which may lie outside root
        // through folderFor, or strictly below root. Appending the separator keeps a sibling such
        // as "root2" from passing as inside "root".
        val inRoot = folder == receivedFolder().canonicalFile ||
            folder.path.startsWith(rootDir.path + File.separator)
        inRoot &&
            meta.done in 0..meta.files.size &&
            meta.saved.size <= meta.done &&
            meta.saved.all { File(it).canonicalFile.parentFile == folder }
    } catch (e: Exception) {
        false
    }

    internal fun deleteSend(key: String, count: Int) {
        for (i in 0 until count) partFile(key, i).delete()
        File(staging, "$key.json").delete()
    }

    /** Drops leftovers of sends that never finished, so the disk does not fill over time. */
    private fun cleanOld() {
        val files = staging.listFiles() ?: return
        val threshold = now() - keepPartialMs
        files.forEach {
            // Part files are opened for appending while a send runs, so a send that is still
            // receiving is not old enough to be removed here.
            if (it.lastModified() < threshold) it.delete()
        }
    }

    /** Outcome of [begin]. */
    sealed interface Begin
    data class Accepted(val incoming: Incoming) : Begin
    data class Refused(val reason: String) : Begin

    class Incoming(
        private val inbox: FileInbox,
        private val key: String,
        private val metaFile: File,
        private var meta: InboxMeta,
        val folder: File,
        val startIndex: Int,
        val startOffset: Long,
    ) {
        val files: List<FileEntry> get() = meta.files
        var index = startIndex
            private set
        var offset = startOffset
            private set
        val saved = meta.saved.map(::File).toMutableList()

        private var out: OutputStream? = null

        val finished: Boolean get() = index >= files.size
        val total: Long get() = files.sumOf { it.size }
        val received: Long get() = files.take(index.coerceAtMost(files.size)).sumOf { it.size } + offset

        internal fun saveMeta() {
            meta = meta.copy(done = index, saved = saved.map { it.absolutePath })
            metaFile.writeText(ControlCodec.json.encodeToString(InboxMeta.serializer(), meta))
        }

        /** Finishes any zero length files at the current position, without writing anything. */
        fun settleEmpty(): List<Int> {
            val done = mutableListOf<Int>()
            // Requiring offset 0 means this only settles files that have not started, never one
            // half written.
            while (index < files.size && files[index].size == 0L && offset == 0L) {
                complete()
                // complete() has already moved index on, so the finished file is the one before
                // it.
                done += index - 1
            }
            return done
        }

        /** Writes a piece and returns the indexes of files this piece finished. */
        fun write(stream: Int, data: ByteArray, off: Int, len: Int): List<Int> {
            // Pieces must arrive in file order; a piece for any other file is a protocol error.
            if (finished || stream != index) throw ProtocolException("file piece for file $stream, expected $index")
            val entry = files[index]
            if (offset + len > entry.size) throw ProtocolException("file $stream longer than offered")

            val output = out ?: run {
                val part = inbox.partFile(key, index)
                // Append mode keeps the bytes of a resumed part; offset already starts at their
                // length.
                BufferedOutputStream(FileOutputStream(part, true), 256 * 1024).also { out = it }
            }
            output.write(data, off, len)
            offset += len
            if (offset < entry.size) return emptyList()
            complete()
            // A piece that ends one file also finishes any empty files right after it.
            return listOf(index - 1) + settleEmpty()
        }

        /** Moves the finished file into place under a name that does not already exist. */
        private fun complete() {
            out?.flush()
            out?.close()
            out = null
            val part = inbox.partFile(key, index)
            // Empty files never get a part file from write(), so one is made for the move below.
            if (!part.exists()) part.createNewFile()

            if (!folder.isDirectory && !folder.mkdirs()) throw IOException("cannot make $folder")
            val name = FileRules.uniqueName(FileRules.cleanName(files[index].name)) { File(folder, it).exists() }
            val target = File(folder, name)
            // renameTo can fail, for example across file systems; the part is then copied and
            // removed.
            if (!part.renameTo(target)) {
                part.inputStream().use { i -> target.outputStream().use { o -> i.copyTo(o, 256 * 1024) } }
                part.delete()
            }
            saved += target

            index++
            offset = 0
            // After the last file the staged parts and track file go away; otherwise progress is
            // recorded before the next file.
            if (finished) inbox.deleteSend(key, files.size) else saveMeta()
        }

        /**
         * Stops receiving. Keeps the track file when [keep] is set so the send can continue,
         * otherwise removes the part files and track file; completed files stay.
         */
        fun abort(keep: Boolean) {
            runCatching { out?.flush() }
            runCatching { out?.close() }
            out = null
            when {
                // A finished send has already removed its staging, so nothing is kept or deleted
                // then.
                keep && !finished -> runCatching { saveMeta() }
                !finished -> inbox.deleteSend(key, files.size)
            }
        }
    }

    companion object {
        /** Bytes available at [path], taken from the first ancestor that exists, or -1. */
        fun freeSpace(path: File): Long {
            var dir: File? = path.absoluteFile
            // The receive root may not exist yet, so the space is read from the nearest existing
            // parent.
            while (dir != null && !dir.exists()) dir = dir.parentFile
            // A zero reading is reported as -1 as well.
            return dir?.usableSpace?.takeIf { it > 0 } ?: -1
        }
    }
}

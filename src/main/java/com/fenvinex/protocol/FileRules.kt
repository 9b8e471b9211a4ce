package com.fenvinex.protocol

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The rules of file transfer: transfer ids, safe file names, and the limits a set of
 * files must meet.
 *
 * The file names a peer sends are never trusted: [cleanName] makes them safe to create on
 * disk.
 */
object FileRules {

    /** The unreserved characters ids may be made of. 16 to 32 of them. */
    private val ID = Regex("[A-Za-z0-9_-]{16,32}")

    /** The 62 characters a new id is drawn from. */
    private const val ID_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** The longest file name, in UTF-8 bytes. */
    const val MAX_NAME_BYTES = 255

    /** Characters that are not legal in a file name on common filesystems. */
    private const val FORBIDDEN = "\\/:*?\"<>|"

    /** Windows reserves the base names below, with any extension: `CON.txt` fails to open. */
    private val RESERVED =
        setOf("CON", "PRN", "AUX", "NUL") + (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }

    /** Day folders are named `yyyy-MM-dd`. */
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /** Whether [id] names a transfer at all, or is hostile input from the link. */
    fun validId(id: String): Boolean = id.matches(ID)

    /** A fresh id: 22 characters from [ID_ALPHABET], drawn with [random]. */
    fun newId(random: SecureRandom = SecureRandom()): String =
        String(CharArray(ID_LENGTH) { ID_ALPHABET[random.nextInt(ID_ALPHABET.length)] })

    private const val ID_LENGTH = 22

    /**
     * A peer's file name, made safe to create on this disk.
     *
     * Path parts are dropped (a name with a slash in it writes outside its folder), then
     * controls, zero-widths, bidirectional marks, surrogates and private-use characters,
     * then the ASCII characters in [FORBIDDEN]. Then spaces and dots are trimmed from both
     * ends, then the result is capped at [MAX_NAME_BYTES] UTF-8 bytes, cut on a whole
     * character. A name that is empty or a Windows device name becomes "file", keeping
     * its extension: the answer is always a name.
     */
    fun cleanName(raw: String): String {
        // Both separators are cut, so "a/../b.txt" and "a\..\b.txt" both keep only "b.txt",
        // whichever system the peer runs.
        val base = raw.substringAfterLast('/').substringAfterLast('\\')
        val safe = buildString(base.length) {
            // Walks code points, not chars, so a surrogate pair is kept or dropped whole. The
            // FORBIDDEN test runs only below 0x80, so toChar never shortens a larger code point
            // into a false match.
            base.codePoints().forEach { cp ->
                val ok = cp >= 0x20 && cp != 0x7F && cp !in 0x80..0x9F &&
                    (cp >= 0x80 || FORBIDDEN.indexOf(cp.toChar()) < 0) &&
                    cp !in 0x200B..0x200F && cp !in 0x202A..0x202E && cp !in 0x2066..0x2069 &&
                    cp != 0xFEFF && cp != 0x061C &&
                    Character.getType(cp) != Character.SURROGATE.toInt() &&
                    Character.getType(cp) != Character.PRIVATE_USE.toInt()
                if (ok) appendCodePoint(cp)
            }
        }.trim(' ', '.')
        var name = cutToBytes(safe, MAX_NAME_BYTES)

        // A Windows device name keeps its extension behind a plain "file".
        val upperBase = name.substringBefore('.').uppercase()
        // "CON.txt" becomes "file.txt", "com1.tar.gz" becomes "file.tar.gz", and "..." (trimmed to
        // empty) becomes "file". The test ignores case.
        if (name.isEmpty() || upperBase in RESERVED) {
            name = if (name.contains('.') && upperBase in RESERVED) "file." + name.substringAfter('.')
            else "file"
        }
        return name
    }

    /**
     * [name] cut to at most [max] UTF-8 bytes on a whole character, keeping an extension
     * of up to 16 characters. Spaces and dots left at the end of the cut stem are dropped.
     */
    fun cutToBytes(name: String, max: Int): String {
        fun bytes(s: String) = s.toByteArray()
        if (bytes(name).size <= max) return name
        val dot = name.lastIndexOf('.')
        // dot > 0, so ".bashrc" counts as all stem. With max 10, "abcdefghij.jpg" keeps ".jpg",
        // leaving 6 bytes: "abcdef.jpg".
        val ext = if (dot > 0 && name.length - dot <= 16) name.substring(dot) else ""
        val stem = if (ext.isNotEmpty()) name.substring(0, dot) else name
        val budget = max - bytes(ext).size
        val out = StringBuilder()
        var used = 0
        var i = 0
        while (i < stem.length) {
            val cp = stem.codePointAt(i)
            // Each code point is costed at its UTF-8 length ("é" costs 2), so a character is never
            // split.
            used += bytes(String(Character.toChars(cp))).size
            if (used > budget) break
            out.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return out.toString().trimEnd(' ', '.') + ext
    }

    /** A name that does not [exists]: `photo.jpg` becomes `photo (2).jpg`. */
    fun uniqueName(name: String, exists: (String) -> Boolean): String {
        if (!exists(name)) return name
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 2
        while (true) {
            // The extension and the number are kept whole and the stem is cut to the bytes left.
            // If "photo.jpg" and "photo (2).jpg" exist, the result is "photo (3).jpg".
            val number = " ($n)"
            val candidate = cutToBytes(stem, MAX_NAME_BYTES - ext.toByteArray().size - number.length) + number + ext
            if (!exists(candidate)) return candidate
            n++
        }
    }

    /**
     * Why this set of files cannot be sent, or null if it can.
     *
     * Checks, in order, count, size and name of each, bytes in total, then [freeBytes] if
     * it is known (negative means unknown). [alreadyHave] bytes are credited against the
     * space needed.
     */
    fun check(
        files: List<FileEntry>,
        limits: FileLimits = FileLimits(),
        freeBytes: Long = -1,
        alreadyHave: Long = 0,
    ): String? {
        // An empty set is refused with "too_many" too.
        if (files.isEmpty() || files.size > limits.maxFiles) return "too_many"
        var total = 0L
        for (f in files) {
            if (f.size < 0 || f.size > limits.maxFileBytes) return "too_big"
            if (f.name.isEmpty() || f.name.toByteArray().size > 255 * 4) return "bad_name"
            total += f.size
            // Summed as it goes, so it stops at the first file that takes the total over.
            if (total > limits.maxSendBytes) return "too_big"
        }
        // Free 1000, total 800, alreadyHave 300: 500 more are needed, leaving 500. This fails if
        // keepFreeBytes is above 500.
        if (freeBytes >= 0 && freeBytes - (total - alreadyHave) < limits.keepFreeBytes) return "no_space"
        return null
    }

    /** The day of [atMs] in [zone], as `yyyy-MM-dd`. */
    fun dayFolder(atMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        DATE.format(Instant.ofEpochMilli(atMs).atZone(zone))
}

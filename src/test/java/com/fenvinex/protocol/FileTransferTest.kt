/*
 * Runs file transfers end to end against a local test board: a phone-side FileClient sends or
 * pulls files over the board's port and reports FileResult values through the shared listener into
 * the results queue, which the tests read in order. The board side is watched through its hub,
 * whose received, sent and receiving values are awaited alongside the client results. MemorySource
 * feeds sends from byte arrays and can hold a read until a latch opens, and RecordingSockets keeps
 * the raw socket so a test can cut the link mid-send. The last test checks FileRules' pure helpers
 * and limits directly.
 */
package com.fenvinex.protocol

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * JUnit 4 builds a new instance for every test method, so results and listener never carry values
 * from one test into the next.
 */
class FileTransferTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A blocking queue lets the test thread wait for results that arrive from the client's
     * threads.
     */
    private val results = LinkedBlockingQueue<FileResult>()
    private val listener = object : FileClientListener {
        override fun onFinished(result: FileResult) { results += result }
    }

    @Test
    fun phoneSendsFilesToTheBoardInbox() = TestBoard(tmp.newFolder("board")).use { board ->
        board.delegate.trusted += "phone-3"
        // Byte i is i mod 251, so a piece written at the wrong offset shows up as mismatched
        // bytes.
        val photo = MemorySource("photo.jpg", ByteArray(300_000) { (it % 251).toByte() })
        // The empty file checks that a zero-length entry passes through; the three sizes add up to
        // 11 + 0 + 300,000 = 300,011 bytes.
        val sources = listOf(MemorySource("notes.txt", "hello board".toByteArray()), MemorySource("empty.txt", ByteArray(0)), photo)
        FileClient(phoneHello("phone-3"), listener, TlsIdentity.generate("phone-3"))
            .send("127.0.0.1", board.port, FileRules.newId(), sources)

        // Sent carries the file count and the byte total of all sources.
        assertEquals(FileResult.Sent(3, 300_011), results.await())
        val saved = board.hub.received.await()
        // Names and order come through unchanged when nothing in the inbox clashes with them.
        assertEquals(listOf("notes.txt", "empty.txt", "photo.jpg"), saved.map { it.name })
        assertEquals("hello board", saved[0].readText())
        assertArrayEquals(photo.bytes, saved[2].readBytes())
    }

    @Test
    fun phonePullsFilesTheBoardOffers() = TestBoard(tmp.newFolder("board")).use { board ->
        board.delegate.trusted += "phone-4"
        val identity = TlsIdentity.generate("phone-4")
        val phone = RecordingPhone()
        // The control session is opened with files = true, so the board lists it in fileTargets
        // and can push a FilesReady to it.
        SenderClient(phoneHello("phone-4", files = true), phone, identity).connect("127.0.0.1", board.port)
        phone.events.next<Welcome>()
        // Auth comes back APPROVED without a prompt because the device id was added to trusted
        // before connecting.
        assertEquals(Auth(AuthState.APPROVED), phone.events.next<Auth>())

        val id = FileRules.newId()
        val slides = MemorySource("slides.pdf", ByteArray(70_000) { (it * 7).toByte() })
        // The offer id is mapped to its files first, so the board can serve them when the phone
        // pulls that id.
        board.hub.offers[id] = listOf(slides)
        // offerFiles must return true for the only session that takes files; the count of 1 and
        // the 70,000 bytes match slides.
        assertTrue(board.host.offerFiles(board.host.fileTargets.single().id, FilesReady(id, 1, 70_000)))
        val ready = phone.events.next<FilesReady>()
        // The pull reuses the control session's identity; a freeBytes of -1 skips the space check,
        // as the FileRules.check case with freeBytes = -1 shows.
        FileClient(phoneHello("phone-4"), listener, identity, FileInbox(tmp.newFolder("phone"), freeBytes = { -1 }))
            .pull("127.0.0.1", board.port, ready.id)

        val got = results.await() as FileResult.Received
        assertEquals("Room 12", got.from)
        assertArrayEquals(slides.bytes, got.files.single().readBytes())
        // The board reports the finished offer as the id and the ok flag joined by a space.
        assertEquals("$id true", board.hub.sent.await())
    }

    @Test
    fun droppedSendResumesFromTheKeptPart() = TestBoard(tmp.newFolder("board")).use { board ->
        board.delegate.trusted += "phone-5"
        val identity = TlsIdentity.generate("phone-5")
        val id = FileRules.newId()
        // 400,000 bytes span two pieces: 262,144 bytes, then 137,856.
        val bytes = ByteArray(400_000) { (it % 253).toByte() }
        val gate = CountDownLatch(1)
        val sockets = RecordingSockets()
        // The first run stalls after one 256 KiB piece; the link then drops under it.
        FileClient(phoneHello("phone-5"), listener, identity, socketFactory = sockets)
            .send("127.0.0.1", board.port, id, listOf(MemorySource("talk.mp4", bytes, pauseAt = 262_144, gate = gate)))
        // The board reports 262,144 bytes received, so the first piece is in before the link is
        // cut.
        assertEquals(262_144L, board.hub.receiving.await())
        // Closing the plain socket under TLS drops the link while the client is blocked in the
        // stalled source read.
        sockets.last!!.close()
        // Opening the gate lets the client go on writing onto the dead link, which ends as
        // CONNECTION_LOST.
        gate.countDown()
        assertEquals(FileResult.Failed(FileClient.CONNECTION_LOST), results.await())
        // A receiving value of -1 shows that the board's side of the dropped send has ended.
        assertEquals(-1L, board.hub.receiving.await())
        // The kept .part file holds exactly the first piece, and it is the only .part file in the
        // folder.
        val part = File(tmp.root, "board/.incoming").listFiles { f -> f.name.endsWith(".part") }!!.single()
        assertEquals(262_144L, part.length())

        val again = MemorySource("talk.mp4", bytes)
        FileClient(phoneHello("phone-5"), listener, identity).send("127.0.0.1", board.port, id, listOf(again))
        assertEquals(FileResult.Sent(1, 400_000), results.await())
        // The new source is opened once, at 262,144, so the retry reads only the remaining 137,856
        // bytes.
        assertEquals(listOf(262_144L), again.opened)
        assertArrayEquals(bytes, board.hub.received.await().single().readBytes())
    }

    @Test
    fun aSendTheBoardAlreadyHoldsWholeEndsAsSent() = TestBoard(tmp.newFolder("board")).use { board ->
        board.delegate.trusted += "phone-6"
        val id = FileRules.newId()
        val inbox = board.hub.inbox()
        // The board's track of this send says every file is done and saved.
        val saved = File(inbox.receivedFolder(), "notes.txt")
        inbox.staging.mkdirs()
        // The meta lists one 5-byte file with done = 1 and a saved path, although that file is
        // never created.
        File(inbox.staging, "phone6-$id.json").writeText(ControlCodec.json.encodeToString(InboxMeta.serializer(),
            InboxMeta(listOf(FileEntry("notes.txt", 5)), inbox.receivedFolder().absolutePath, done = 1, saved = listOf(saved.absolutePath))))
        FileClient(phoneHello("phone-6"), listener, TlsIdentity.generate("phone-6"))
            .send("127.0.0.1", board.port, id, listOf(MemorySource("notes.txt", "hello".toByteArray())))
        // The send ends as Sent from the board's record alone.
        assertEquals(FileResult.Sent(1, 5), results.await())
    }

    @Test(timeout = 10_000)
    fun fileRules() {
        assertTrue(FileRules.validId(FileRules.newId()))
        // 16 letters and digits pass; 15 or 33 characters, or a trailing slash, fail.
        assertEquals(listOf(true, false, false, false), listOf("abcDEF0123456789", "abcDEF012345678", "a".repeat(33), "abcDEF0123456789/").map(FileRules::validId))

        // Names from the link never leave their folder or carry hidden or forbidden characters.
        assertEquals("b.txt", FileRules.cleanName("a/../b.txt"))
        assertEquals("b.txt", FileRules.cleanName("a\\..\\b.txt"))
        // The right-to-left override character is removed, so the name reads as it is stored.
        assertEquals("evilgpj.exe", FileRules.cleanName("evil\u202Egpj.exe"))
        // Colon, asterisk, question mark and NUL are removed.
        assertEquals("abc.txt", FileRules.cleanName("a:b*c?.txt\u0000"))
        assertEquals("file.txt", FileRules.cleanName("con.txt"))
        // When only spaces and dots are left, the fallback name is file.
        assertEquals("file", FileRules.cleanName(" ... "))
        // The extension is kept and the stem is cut: a 10-byte limit leaves 6 bytes for the stem
        // plus .jpg.
        assertEquals("abcdef.jpg", FileRules.cutToBytes("abcdefghij.jpg", 10))
        // Each é is two UTF-8 bytes, so 7 bytes hold three of them and no character is split.
        assertEquals("ééé", FileRules.cutToBytes("éééé", 7))
        assertEquals(255, FileRules.cleanName("x".repeat(300) + ".pdf").toByteArray().size)
        val taken = setOf("photo.jpg", "photo (2).jpg")
        assertEquals("photo (3).jpg", FileRules.uniqueName("photo.jpg") { it in taken })
        // At the byte limit the stem gives way to the number.
        val full = "x".repeat(251) + ".jpg"
        // 251 + 4 = 255 bytes; " (2)" takes 4 more, so the stem shrinks to 247 characters.
        assertEquals("x".repeat(247) + " (2).jpg", FileRules.uniqueName(full) { it == full })

        // Limits, in order: count, size, name, total, then free space with bytes already held credited.
        val limits = FileLimits(maxFileBytes = 100, maxSendBytes = 150, keepFreeBytes = 10, maxFiles = 2)
        val f = { size: Long -> FileEntry("a.bin", size) }
        // An empty list fails the count rule, the same as three files.
        assertEquals("too_many", FileRules.check(emptyList(), limits))
        assertEquals("too_many", FileRules.check(List(3) { f(1) }, limits))
        assertEquals("too_big", FileRules.check(listOf(f(101)), limits))
        assertEquals("bad_name", FileRules.check(listOf(FileEntry("", 1)), limits))
        // Each file fits within 100 bytes, but the total of 151 bytes is over 150 and still
        // reports too_big.
        assertEquals("too_big", FileRules.check(listOf(f(100), f(51)), limits))
        // 100 bytes plus the 10 kept free needs 110, and 109 is short.
        assertEquals("no_space", FileRules.check(listOf(f(100)), limits, freeBytes = 109))
        // One byte already held lowers the need to 109, which just fits.
        assertNull(FileRules.check(listOf(f(100)), limits, freeBytes = 109, alreadyHave = 1))
        assertNull(FileRules.check(listOf(f(100)), limits, freeBytes = -1))
        assertEquals("2024-02-29", FileRules.dayFolder(1_709_251_199_000, ZoneOffset.UTC))
    }

    /** Bytes to send; reads from [pauseAt] on wait for [gate]. Records the offsets it is opened at. */
    class MemorySource(
        override val name: String,
        val bytes: ByteArray,
        private val pauseAt: Int = Int.MAX_VALUE,
        private val gate: CountDownLatch? = null,
    ) : FileSource {
        override val size get() = bytes.size.toLong()
        val opened = CopyOnWriteArrayList<Long>()

        /**
         * Each open records its offset and starts its own stream at that offset, so a resumed send
         * reads from there.
         */
        override fun open(offset: Long): InputStream {
            opened += offset
            var pos = offset.toInt()
            return object : InputStream() {
                // The single-byte read goes through the bulk read, so the pause and end checks
                // apply to both.
                override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // A read at or past pauseAt waits up to 10 seconds for the gate; with no gate,
                    // or once it is open, the read goes on at once.
                    if (pos >= pauseAt) gate?.await(10, TimeUnit.SECONDS)
                    if (pos >= bytes.size) return -1
                    // A read never goes past the end of the array.
                    val n = minOf(len, bytes.size - pos)
                    bytes.copyInto(b, off, pos, pos + n)
                    pos += n
                    return n
                }
            }
        }
    }

    /** Keeps the plain socket under the TLS layer, so a test can drop the link. */
    class RecordingSockets : SocketFactory() {
        /**
         * Volatile, so the test thread sees a socket that another thread created.
         */
        @Volatile var last: Socket? = null
        /**
         * Only the unconnected form is supported, so the caller must connect the socket itself;
         * every connecting form throws.
         */
        override fun createSocket() = Socket().also { last = it }
        override fun createSocket(host: String?, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress?, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int) = throw UnsupportedOperationException()
    }
}

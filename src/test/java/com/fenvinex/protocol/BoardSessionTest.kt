package com.fenvinex.protocol

import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BoardSessionTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun phoneJoinsWithPinThenCastsViewsAndControls() = TestBoard(tmp.root, pin = "4821").use { board ->
        val phone = RecordingPhone()
        val identity = TlsIdentity.generate("phone-1")
        val client = SenderClient(phoneHello("phone-1"), phone, identity)
        client.connect("127.0.0.1", board.port, expectedBoard = board.identity.fingerprint)
        assertEquals(board.identity.fingerprint, client.boardFingerprint)

        // Join: the board names itself, asks for the PIN until it is right, then its operator approves.
        assertEquals("Room 12", phone.events.next<Welcome>().name)
        assertEquals(Auth(AuthState.PIN_REQUIRED), phone.events.next<Auth>())
        client.sendPin("1111")
        assertEquals(Auth(AuthState.PIN_REQUIRED, PinReason.WRONG), phone.events.next<Auth>())
        client.sendPin("4821")
        assertEquals(Auth(AuthState.PENDING), phone.events.next<Auth>())
        assertEquals(Auth(AuthState.APPROVED), phone.events.next<Auth>())
        assertEquals("approve? Phone phone-1", board.delegate.events.next<String>())
        // The trusted hello carries the fingerprint of the phone's certificate, taken from TLS.
        assertEquals(identity.fingerprint, board.delegate.events.next<Hello>().peerFingerprint)

        // Cast: a tile and its stream config, a new layout on rotation, then the config and frames.
        client.startCast(CastStart(listOf("video/avc"), 1080, 2400, 60))
        val stream = phone.events.next<StreamConfig>()
        assertEquals(0 to "video/avc", stream.tile to stream.codec)
        assertTrue(stream.targetH > stream.targetW && stream.targetH <= 1920)
        client.sendScreenSize(2400, 1080)
        val layout = phone.events.next<Layout>()
        assertTrue(layout.tile == 0 && layout.targetW > layout.targetH && !layout.maximized)
        client.sendVideoConfig(byteArrayOf(0x67, 1, 2))
        client.sendVideoFrame(1_000, true, byteArrayOf(0x65, 3))
        client.sendVideoFrame(2_000, false, ByteBuffer.wrap(byteArrayOf(0x41, 4)))
        assertMedia(board.delegate.events, Media("config", bytes = "670102"),
            Media("frame", 1_000, true, "6503"), Media("frame", 2_000, false, "4104"))

        // View: one rendition for the asked size, then the source's config and its frames in order.
        client.startView(ViewStart(1280, 720, 30))
        val view = phone.events.next<ViewConfig>()
        assertEquals(listOf(1280, 720, 30), listOf(view.width, view.height, view.fps))
        assertEquals(ControlState.VIEW_ONLY, view.control)
        val (params, sink) = board.screen.started.await()
        assertEquals(view.width to view.height, params.width to params.height)
        sink.onVideoConfig(byteArrayOf(0x27, 9))
        sink.onVideoFrame(0, true, byteArrayOf(0x25, 8))
        sink.onVideoFrame(33_000, false, byteArrayOf(0x21, 7))
        assertMedia(phone.events, Media("config", bytes = "2709"),
            Media("frame", 0, true, "2508"), Media("frame", 33_000, false, "2107"))

        // Control: the operator is asked, grants it, and the phone's touch reaches the injector.
        client.requestControl()
        assertEquals(ControlStatus(ControlState.PENDING), phone.events.next<ControlStatus>())
        assertEquals(ControlStatus(ControlState.GRANTED), phone.events.next<ControlStatus>())
        assertEquals("control? Phone phone-1", board.delegate.events.next<String>())
        val touch = InputEvent(InputKind.TOUCH, InputAction.DOWN, 5_000, listOf(Pointer(0, 0, 32_768, 16_384, 512)))
        client.sendInput(touch)
        assertEquals(touch, board.injector.events.await())

        // Leaving lets go of anything still pressed.
        client.close()
        assertEquals("reset", board.injector.events.await())
    }

    /** The config arrives, and the frames in order; a config is queued with the control frames, so
     *  it may come after a frame. */
    private fun assertMedia(events: BlockingQueue<Any>, config: Media, vararg frames: Media) {
        val got = List(frames.size + 1) { events.next<Media>() }
        assertTrue(config in got)
        assertEquals(frames.toList(), got - config)
    }

    @Test
    fun wrongPinnedBoardIsRefused() = TestBoard(tmp.root).use { board ->
        val client = SenderClient(phoneHello("phone-2"), RecordingPhone(), TlsIdentity.generate("phone-2"))
        val e = assertThrows(BoardIdentityException::class.java) {
            client.connect("127.0.0.1", board.port, expectedBoard = "ab".repeat(32))
        }
        assertEquals(board.identity.fingerprint, e.actual)
        assertFalse(client.isConnected)
    }

    @Test
    fun scanOnLoopbackFindsTheResponder() {
        val announcement = BoardAnnouncement("board-1", "Room 12", port = 47_900, code = "1002765", pin = true)
        DiscoveryResponder({ announcement }, port = 0).start().use { responder ->
            val found = Discovery.scan(listOf(InetAddress.getByName("127.0.0.1")), responder.localPort, timeoutMs = 1_000)
            assertEquals(listOf(FoundBoard(announcement, "127.0.0.1")), found)
        }
    }
}

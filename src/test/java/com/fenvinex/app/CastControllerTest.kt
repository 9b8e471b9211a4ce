/*
 * Runs CastController against a test board on loopback: approval, PIN, denial, a board whose
 * identity changed, viewing with control, casting the screen, and a board whose one tile is taken.
 * awaitCast reads the controller's state flow with a 10 s limit, and the until helper drains a
 * board's event queue the same way. Casting tests pass the capture consent through CastService and
 * run the main looper by hand, so broadcasts and projection callbacks happen at chosen points.
 */
package com.fenvinex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.fenvinex.protocol.Auth
import com.fenvinex.protocol.AuthState
import com.fenvinex.protocol.BoardHost
import com.fenvinex.protocol.BoardHostDelegate
import com.fenvinex.protocol.CastStart
import com.fenvinex.protocol.CastSession
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.Media
import com.fenvinex.protocol.Pointer
import com.fenvinex.protocol.PspServer
import com.fenvinex.protocol.RecordingPhone
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.StreamConfig
import com.fenvinex.protocol.TestBoard
import com.fenvinex.protocol.TlsIdentity
import com.fenvinex.protocol.await
import com.fenvinex.protocol.hex
import com.fenvinex.protocol.next
import com.fenvinex.protocol.phoneHello
import com.fenvinex.stubs.phone.PhoneCodecs
import com.fenvinex.stubs.phone.PhoneMediaCodec
import com.fenvinex.stubs.phone.PhoneProjection
import com.fenvinex.stubs.phone.PhoneProjectionManager
import com.fenvinex.stubs.phone.PhoneScreen
import java.net.InetAddress
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits at most 10 s for the cast state [predicate] accepts. */
fun awaitCast(predicate: (CastState) -> Boolean): CastState =
    runBlocking { withTimeout(10_000) { CastController.state.first(predicate) } }

@RunWith(RobolectricTestRunner::class)
class CastControllerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * The controller is shared across tests, so each one starts from init and ends with
     * disconnect.
     */
    @Before fun init() = CastController.init(app)
    @After fun drop() = CastController.disconnect()

    @Test
    fun castConnectIsApprovedAndRemembersTheBoard() = TestBoard(tmp.root).use { board ->
        CastController.connect("127.0.0.1", board.port)
        // Failed is accepted too, so a failure ends the wait at once and shows in the assertion
        // instead of as a timeout.
        assertEquals(CastState.Ready("Room 12"), awaitCast { it is CastState.Ready || it is CastState.Failed })
        // The board's delegate was asked to approve a phone named as DeviceInfo names this one.
        assertEquals("approve? ${DeviceInfo.name(app)}", board.delegate.events.await())
        // The board's fingerprint is now saved for its address.
        assertEquals(board.identity.fingerprint, CastController.targetFor("127.0.0.1")?.fingerprint)
    }

    @Test
    fun aWrongPinAsksAgainAndTheRightOneGetsIn() = TestBoard(tmp.root, pin = "4821").use { board ->
        CastController.connect("127.0.0.1", board.port)
        assertEquals(CastState.PinNeeded("Room 12"), awaitCast { it is CastState.PinNeeded })
        CastController.sendPin("1111")
        // A wrong PIN returns to PinNeeded, now marked wrong.
        assertEquals(CastState.PinNeeded("Room 12", wrong = true), awaitCast { it is CastState.PinNeeded })
        CastController.sendPin("4821")
        assertEquals(CastState.Ready("Room 12"), awaitCast { it is CastState.Ready || it is CastState.Failed })
    }

    @Test
    fun aBoardThatSaysNoFailsWithItsReason() {
        val host = BoardHost("board-2", "Room 12", object : BoardHostDelegate {
            override fun isTrusted(deviceId: String) = false
            override fun requestApproval(session: CastSession, decide: (Boolean) -> Unit) = decide(false)
        })
        // Port 0 lets the system pick one; start gives the port the controller dials.
        PspServer(TlsIdentity.generate("Room 12"), host, 0, InetAddress.getLoopbackAddress()).use { server ->
            CastController.connect("127.0.0.1", server.start())
            // A delegate that decides false at once ends the connect in Failed with the denied
            // text.
            assertEquals(CastState.Failed(app.getString(R.string.error_denied)), awaitCast { it is CastState.Failed })
        }
    }

    @Test
    fun aBoardWhoseIdentityChangedIsRefusedAndForgotten() = TestBoard(tmp.root).use { board ->
        val known = app.getSharedPreferences("known_boards", Context.MODE_PRIVATE)
        // commit writes at once, so the old fingerprint is in place before connect reads it.
        known.edit().putString("127.0.0.1", TlsIdentity.generate("old board").fingerprint).commit()
        CastController.connect("127.0.0.1", board.port)
        assertEquals(CastState.Failed(app.getString(R.string.error_board_changed, "127.0.0.1")),
            awaitCast { it is CastState.Failed || it is CastState.Ready })
        // The mismatched entry is removed, not replaced by the new fingerprint.
        assertNull(known.getString("127.0.0.1", null))
    }

    @Test
    fun aViewerGrantedControlTouchesTheBoard() = TestBoard(tmp.root).use { board ->
        CastController.connect("127.0.0.1", board.port, purpose = Purpose.VIEW)
        // A width above zero means the board's picture size has arrived.
        awaitCast { it is CastState.Viewing && it.width > 0 }
        CastController.setControlWanted(true)
        awaitCast { it is CastState.Viewing && it.control == "granted" }
        val touch = InputEvent(1, 0, 5, listOf(Pointer(0, 0, 100, 200)))
        CastController.sendBoardTouch(touch)
        // The event reaches the board's injector unchanged.
        assertEquals(touch, board.injector.events.await())
    }

    /** The consent's result, as MainActivity hands it on; Android then runs the service. */
    private fun consentToCapture() {
        // The consent's result goes to CastService with an empty Intent; Robolectric only records
        // the start.
        CastService.start(app, Activity.RESULT_OK, Intent())
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The recorded Intent builds the service, which is then created and sent one start
        // command.
        Robolectric.buildService(CastService::class.java, started).create().startCommand(0, 1)
    }

    /** The phone's screen, its capture and its codecs come from the phone stand-in. */
    @Test
    @Config(shadows = [PhoneMediaCodec::class, PhoneProjectionManager::class, PhoneProjection::class])
    fun aCastSendsTheScreenAndTheScreenGoingOffTurnsTheTileBlack() = TestBoard(tmp.root).use { board ->
        PhoneCodecs.install()
        PhoneScreen.start()
        CastController.connect("127.0.0.1", board.port)
        awaitCast { it is CastState.Ready }
        consentToCapture()
        assertTrue(awaitCast { it is CastState.Casting || it is CastState.Failed } is CastState.Casting)
        // The board records a keyframe, so encoded frames reach it.
        assertTrue(board.delegate.events.until { it is Media && it.keyframe })

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The main looper runs the pending broadcast, so the screen-off handling takes place now.
        shadowOf(Looper.getMainLooper()).idle()
        // Either codec may have been chosen, so a black config for avc or hevc is accepted.
        val black = listOf("video/avc", "video/hevc").map { Media("config", bytes = BlackPicture.forCodec(it)!!.config.hex()) }
        assertTrue(board.delegate.events.until { it in black })
        CastController.stopCasting()
    }

    /** Waits at most 10 s for an event that [wanted] accepts. */
    private fun BlockingQueue<Any>.until(wanted: (Any) -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        // poll waits up to 100 ms and gives null on timeout, which never matches; events that do
        // not match are dropped.
        while (System.currentTimeMillis() < end) if (poll(100, TimeUnit.MILLISECONDS)?.let(wanted) == true) return true
        return false
    }

    /** The phone's screen capture comes from the phone stand-in's projection. */
    @Test
    @Config(shadows = [PhoneProjectionManager::class, PhoneProjection::class])
    fun aFullBoardSaysBusyAndTheCastStaysFailed() = TestBoard(tmp.root, tiles = 1).use { board ->
        // Another phone casts in the one tile.
        val other = RecordingPhone()
        // A second phone with its own identity takes the board's one tile.
        val first = SenderClient(phoneHello("phone-2"), other, TlsIdentity.generate("phone-2"))
        first.connect("127.0.0.1", board.port)
        assertTrue(other.events.until { it == Auth(AuthState.APPROVED) })
        // Its cast starts; the StreamConfig it gets back shows the tile is taken.
        first.startCast(CastStart(listOf("video/avc"), 1080, 2400, 60))
        other.events.next<StreamConfig>()
        CastController.connect("127.0.0.1", board.port)
        // Connecting still succeeds; the board says busy only once the cast is started.
        awaitCast { it is CastState.Ready }
        consentToCapture()
        val busy = CastState.Failed(app.getString(R.string.error_busy))
        assertEquals(busy, awaitCast { it is CastState.Failed || it is CastState.Casting })
        // The projection's end, which stopping the media causes, arrives on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(busy, CastController.state.value)
    }
}

package com.fenvinex.app

import android.content.Context
import com.fenvinex.protocol.BoardHost
import com.fenvinex.protocol.BoardHostDelegate
import com.fenvinex.protocol.CastSession
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.Pointer
import com.fenvinex.protocol.PspServer
import com.fenvinex.protocol.TestBoard
import com.fenvinex.protocol.TlsIdentity
import com.fenvinex.protocol.await
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Waits at most 10 s for the cast state [predicate] accepts. */
fun awaitCast(predicate: (CastState) -> Boolean): CastState =
    runBlocking { withTimeout(10_000) { CastController.state.first(predicate) } }

@RunWith(RobolectricTestRunner::class)
class CastControllerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun init() = CastController.init(app)
    @After fun drop() = CastController.disconnect()

    @Test
    fun castConnectIsApprovedAndRemembersTheBoard() = TestBoard(tmp.root).use { board ->
        CastController.connect("127.0.0.1", board.port)
        assertEquals(CastState.Ready("Room 12"), awaitCast { it is CastState.Ready || it is CastState.Failed })
        assertEquals("approve? ${DeviceInfo.name(app)}", board.delegate.events.await())
        assertEquals(board.identity.fingerprint, CastController.targetFor("127.0.0.1")?.fingerprint)
    }

    @Test
    fun aWrongPinAsksAgainAndTheRightOneGetsIn() = TestBoard(tmp.root, pin = "4821").use { board ->
        CastController.connect("127.0.0.1", board.port)
        assertEquals(CastState.PinNeeded("Room 12"), awaitCast { it is CastState.PinNeeded })
        CastController.sendPin("1111")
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
        PspServer(TlsIdentity.generate("Room 12"), host, 0, InetAddress.getLoopbackAddress()).use { server ->
            CastController.connect("127.0.0.1", server.start())
            assertEquals(CastState.Failed(app.getString(R.string.error_denied)), awaitCast { it is CastState.Failed })
        }
    }

    @Test
    fun aBoardWhoseIdentityChangedIsRefusedAndForgotten() = TestBoard(tmp.root).use { board ->
        val known = app.getSharedPreferences("known_boards", Context.MODE_PRIVATE)
        known.edit().putString("127.0.0.1", TlsIdentity.generate("old board").fingerprint).commit()
        CastController.connect("127.0.0.1", board.port)
        assertEquals(CastState.Failed(app.getString(R.string.error_board_changed, "127.0.0.1")),
            awaitCast { it is CastState.Failed || it is CastState.Ready })
        assertNull(known.getString("127.0.0.1", null))
    }

    @Test
    fun aViewerGrantedControlTouchesTheBoard() = TestBoard(tmp.root).use { board ->
        CastController.connect("127.0.0.1", board.port, purpose = Purpose.VIEW)
        awaitCast { it is CastState.Viewing && it.width > 0 }
        CastController.setControlWanted(true)
        awaitCast { it is CastState.Viewing && it.control == "granted" }
        val touch = InputEvent(1, 0, 5, listOf(Pointer(0, 0, 100, 200)))
        CastController.sendBoardTouch(touch)
        assertEquals(touch, board.injector.events.await())
    }
}

package com.fenvinex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvinex.protocol.BoardAnnouncement
import com.fenvinex.protocol.DiscoveryResponder
import com.fenvinex.protocol.Fingerprint
import com.fenvinex.protocol.Subnet
import com.fenvinex.protocol.TestBoard
import com.fenvinex.protocol.TlsIdentity
import java.io.File
import java.net.InetAddress
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The screens as a user goes through them, against a board on loopback. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Starts with no content; it finds the Compose tree of whichever activity ActivityScenario
     * launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Kept in creation order, so closing them in reverse shuts the activity and responder before
     * the board they talk to.
     */
    private val closing = mutableListOf<AutoCloseable>()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * This has to be set before launch, because the activity's scan reads it to decide which
     * addresses to probe.
     */
    @Before fun scanLoopback() { System.setProperty(DeviceInfo.SCAN_TARGETS, "127.0.0.1") }

    @After fun tearDown() {
        // The cast link is dropped before the board's server closes, so no connection from this
        // test carries into the next one.
        CastController.disconnect()
        closing.reversed().forEach { it.close() }
        System.clearProperty(DeviceInfo.SCAN_TARGETS)
        // Every test starts from a US default locale, whatever language the previous test switched
        // to.
        Locale.setDefault(Locale.US)
    }

    /**
     * The scenario is closed in tearDown, which destroys the activity.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { closing += it }

    /** A board named Room 12 that answers the scan on loopback. */
    private fun boardNearby(pin: String? = null): TestBoard {
        // With a non-null pin the board's FakeDelegate asks for that PIN; the announcement's pin
        // flag below mirrors whether one was given.
        val board = TestBoard(tmp.root, pin).also { closing += it }
        closing += DiscoveryResponder(
            { BoardAnnouncement("board-1", "Room 12", port = board.port, pin = pin != null) },
            subnets = { listOf(Subnet(InetAddress.getLoopbackAddress(), 8)) },
        ).start()
        return board
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Polls until at least one node with exactly this text exists, and fails the test after 10 000
     * ms.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** A round action's label sits under its button, which has no text of its own. */
    private fun clickRound(label: String) =
        rule.onNodeWithText(label).performTouchInput { click(Offset(centerX, -30.dp.toPx())) }

    @Test
    fun homeListsTheBoardAndCastAsksThePinThenIsReady() {
        boardNearby(pin = "1234")
        launch()
        waitFor("Room 12")
        rule.onNodeWithText("Room 12").performClick()
        clickRound(text(R.string.home_cast))

        waitFor(text(R.string.pin_title))
        // On the PIN screen the only node that accepts text input is the PIN field.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText(text(R.string.action_send_pin)).performClick()
        // Ready appears only after FakeDelegate has matched "1234" and approved the phone.
        waitFor(text(R.string.state_ready))
    }

    @Test
    fun aBoardWhoseIdentityChangedIsForgottenAndTheNextCastGetsIn() {
        context.getSharedPreferences("known_boards", Context.MODE_PRIVATE).edit()
            .putString("127.0.0.1", TlsIdentity.generate("old board").fingerprint).commit()
        val board = boardNearby()
        val scenario = launch()
        waitFor("Room 12")
        rule.onNodeWithText("Room 12").performClick()
        clickRound(text(R.string.home_cast))
        // The error message is formatted with the host whose certificate changed.
        waitFor(context.getString(R.string.error_board_changed, "127.0.0.1"))
        rule.onNodeWithText(text(R.string.action_ok)).performClick()

        // After OK the home screen returns, and the second cast must get in, which shows the stale
        // pin was dropped.
        waitFor(text(R.string.home_cast))
        clickRound(text(R.string.home_cast))
        waitFor(text(R.string.state_ready))
        rule.onNodeWithText(text(R.string.action_back)).performClick()
        // The page shows the short form of the board's current fingerprint, the identity that is
        // now trusted.
        waitFor(Fingerprint.short(board.identity.fingerprint))

        // Files sent from the same page go to the board trusted now.
        val notes = File(tmp.newFolder("phone"), "notes.txt").apply { writeText("chapter 4") }
        Robolectric.setupContentProvider(SharedFiles::class.java, "test.shared")
        rule.onNodeWithText(text(R.string.files_send)).performClick()
        scenario.onActivity {
            // Takes the picker intent the activity started and answers it with RESULT_OK and the
            // file's URI, as if the user had picked it.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.shared${notes.path}")))
        }
        waitFor(text(R.string.files_sent))
    }

    @Test
    fun viewShowsTheBoardAndTheControlSwitch() {
        boardNearby()
        launch()
        waitFor("Room 12")
        rule.onNodeWithText("Room 12").performClick()
        clickRound(text(R.string.home_view))

        waitFor(text(R.string.view_waiting))
        rule.onNodeWithContentDescription(text(R.string.view_menu)).performClick()
        rule.onNodeWithText(text(R.string.view_control_switch)).assertExists()
        // FakeDelegate grants every control request, so the control state can reach the "you
        // control" text.
        waitFor(text(R.string.view_you_control))
        rule.onNodeWithText(text(R.string.view_stop)).performClick()
        waitFor(text(R.string.home_view))
    }

    @Test
    fun aCodeThatDoesNotDecodeSaysSo() {
        launch()
        // "12345" is entered as a connection code and must not decode.
        rule.onNode(hasSetTextAction()).performTextInput("12345")
        rule.onNodeWithText(text(R.string.action_connect)).performClick()
        waitFor(text(R.string.error_bad_code))
    }

    @Test
    fun languageMenuSwitchesToArabic() {
        launch()
        rule.onNodeWithText(text(R.string.boards_found)).assertExists()
        // The button's description names the current language, and that is English under the US
        // default locale.
        rule.onNodeWithContentDescription("${text(R.string.language_menu)}: English").performClick()
        rule.onNodeWithContentDescription(AppLang.AR.native).performClick()

        // A context configured for Arabic supplies the expected translation, whatever locale the
        // app is using at that point.
        val arabic = context.createConfigurationContext(Configuration().apply { setLocale(Locale("ar")) })
        waitFor(arabic.getString(R.string.boards_found))
        rule.onNodeWithText(text(R.string.boards_found)).assertDoesNotExist()
    }

    @Test
    fun licencesButtonOpensTheLicences() {
        launch()
        // Scrolls first so the button is on screen before the click; both strings come from the
        // brand module's R.
        rule.onNodeWithText(context.getString(com.fenvinex.brand.R.string.licenses_title)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(com.fenvinex.brand.R.string.licenses_intro)).assertExists()
    }
}

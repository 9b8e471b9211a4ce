/*
 * The app's main window. onCreate asks the runtime permissions once per install and builds the
 * screens inside PhoneFrame. App() keeps which Screen shows and the chosen board across
 * recreation; system back goes one step up. The screen-capture consent of a cast is asked from
 * here and its result handed to CastService, which starts the capture.
 */
package com.fenvinex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenvinex.brand.LicensesScreen
import com.fenvinex.brand.PixelColors
import com.fenvinex.protocol.FoundBoard
import kotlinx.coroutines.delay

/** The launcher activity: finds a board and casts to it, views it or sends it files. */
class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The chosen language is in place before onCreate builds any screen.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CastController.init(this)
        // Asked once per install: a permission refused then is not asked for again.
        if (!PermissionsOnce.wasAsked(this)) {
            val missing = PermissionsOnce.missing(this)
            if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
            PermissionsOnce.markAsked(this)
        }
        setContent { PhoneFrame(false) { App() } }
    }

    override fun onStart() {
        super.onStart()
        AppVisible.started()
    }

    override fun onStop() {
        AppVisible.stopped()
        super.onStop()
    }
}

/**
 * The phone look around a screen: the theme, [LocalAdaptive] from the window's size, the header
 * with the logo and the language menu, then [content]. [bare] leaves the header out.
 */
@Composable
fun PhoneFrame(bare: Boolean = false, content: @Composable () -> Unit) {
    PhoneTheme {
        BoxWithConstraints(Modifier.fillMaxSize().background(PixelColors.Navy)) {
            CompositionLocalProvider(
                LocalAdaptive provides adaptiveFor(maxWidth.value.toInt(), maxHeight.value.toInt()),
            ) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    if (!bare) PhoneHeader()
                    Box(Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                        content()
                    }
                }
            }
        }
    }
}

/** The screens and the moves between them. */
@Composable
fun App() {
    val context = LocalContext.current
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    var board by rememberSaveable(stateSaver = BoardTargetSaver) { mutableStateOf<BoardTarget?>(null) }
    val state by CastController.state.collectAsState()
    // The chosen board with the identity remembered for its address now, which a Cast may have
    // changed: the board page shows it, and the files sent from there are pinned to it.
    fun remembered(b: BoardTarget) = b.copy(fingerprint = CastController.targetFor(b.address)?.fingerprint)

    // The consent result goes to the service, which makes the projection and starts the cast.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) CastService.start(context, r.resultCode, data)
    }
    val askCapture = {
        val mpm = context.getSystemService(MediaProjectionManager::class.java)
        consent.launch(mpm.createScreenCaptureIntent())
    }
    // The picked files are kept in PendingSend, so the send screen still lists them after a
    // recreation.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = board?.let(::remembered)
        if (uris.isEmpty() || target == null) return@rememberLauncherForActivityResult
        PendingSend.uris = uris
        PhoneFiles.send(context, target, uris)?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        screen = Screen.SEND
    }

    // One step up: HOME is the top, BOARD sits under it and every other screen under BOARD,
    // except the licences, which open from HOME.
    BackHandler(enabled = screen != Screen.HOME) {
        screen = if (screen == Screen.BOARD || screen == Screen.LICENSES) Screen.HOME else Screen.BOARD
    }
    // A link that ended (disconnect, or Failed dismissed) leaves the cast and view screens.
    LaunchedEffect(state, screen) {
        if (state is CastState.Idle && (screen == Screen.CAST || screen == Screen.VIEW)) screen = Screen.BOARD
    }

    when (screen) {
        Screen.HOME -> {
            // Discovery runs only while the list of boards shows.
            DisposableEffect(Unit) {
                CastController.startDiscovery()
                onDispose { CastController.stopDiscovery() }
            }
            BoardsHome(
                onChoose = { board = it; screen = Screen.BOARD },
                onLicenses = { screen = Screen.LICENSES },
            )
        }
        Screen.BOARD -> board?.let { b ->
            BoardPage(
                remembered(b),
                onCast = {
                    // A cast already linked to this board is shown again rather than restarted.
                    val linked = CastController.currentBoard()
                    if (linked?.address != b.address || CastController.purpose != Purpose.CAST) {
                        CastController.connect(b.address, b.port, purpose = Purpose.CAST)
                    }
                    screen = Screen.CAST
                },
                onView = {
                    CastController.connect(b.address, b.port, purpose = Purpose.VIEW)
                    screen = Screen.VIEW
                },
                onFiles = { pick.launch(arrayOf("*/*")) },
                onOther = { screen = Screen.HOME },
            )
        }
        Screen.CAST -> CastScreen(state, askCapture, onBack = { screen = Screen.BOARD })
        Screen.VIEW -> {
            val s = state
            // Until the board shows its picture, the link's own states show as for a cast.
            if (s is CastState.Viewing) ViewScreen(s, onStop = CastController::disconnect)
            else CastScreen(s, askCapture, onBack = { screen = Screen.BOARD })
        }
        Screen.SEND -> SendScreen(PendingSend.uris, onClose = {
            PendingSend.uris = emptyList()
            screen = Screen.BOARD
        })
        Screen.LICENSES -> LicensesScreen(onClose = { screen = Screen.HOME })
    }
}

/** A screen's heading. */
@Composable
internal fun Title(text: String) {
    Text(
        text,
        color = PixelColors.Navy,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
}

/** Opens the system's document picker for the files to send. */
@Composable
internal fun SendFilesButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, PixelColors.Orange)) {
        Text(text = stringResource(R.string.files_send), color = PixelColors.Orange, style = MaterialTheme.typography.titleSmall)
    }
}

/** What [CastController.state] says, with the actions each state allows. */
@Composable
private fun CastScreen(state: CastState, askCapture: () -> Unit, onBack: () -> Unit) {
    // Ready after an approval, or after a cast Android paused, asks for the consent at once.
    LaunchedEffect(state) {
        if (state is CastState.Ready && CastController.consumeAutoStart()) askCapture()
    }
    val hint = if (CastController.purpose == Purpose.VIEW) R.string.home_view_hint else R.string.home_cast_hint
    ScreenColumn(centerVertically = true, align = Alignment.CenterHorizontally) {
        when (state) {
            is CastState.Idle, is CastState.Viewing -> {}
            is CastState.Connecting, is CastState.WaitingApproval, is CastState.PinNeeded -> {
                Title(stringResource(if (state is CastState.Connecting) R.string.state_connecting else R.string.state_waiting_approval))
                Hint(stringResource(hint))
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(color = PixelColors.Orange)
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = CastController::disconnect) { Text(text = stringResource(R.string.action_cancel)) }
                if (state is CastState.PinNeeded) PinDialog(state)
            }
            is CastState.Ready -> {
                Title(stringResource(R.string.state_ready))
                Hint(state.board)
                Hint(stringResource(hint))
                Spacer(Modifier.height(16.dp))
                Button(onClick = askCapture) { Text(stringResource(R.string.action_start_cast)) }
                TextButton(onClick = CastController::disconnect) { Text(text = stringResource(R.string.action_disconnect)) }
                TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            }
            is CastState.Casting -> Casting(state, onBack)
            is CastState.Failed -> {
                Hint(state.reason)
                Spacer(Modifier.height(16.dp))
                Button(onClick = CastController::disconnect) { Text(text = stringResource(R.string.action_ok)) }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The running cast: stop, the board's volume, where the sound plays, test tones, the screen. */
@Composable
private fun Casting(state: CastState.Casting, onBack: () -> Unit) {
    val context = LocalContext.current
    val percent by BoardVolume.percent.collectAsState()
    val note by CastController.soundNote.collectAsState()
    var keep by remember { mutableStateOf(CastPower.keepScreenDim(context)) }

    Title(stringResource(R.string.state_casting))
    Hint(state.board)
    Hint("${stringResource(R.string.state_quality)}: ${state.width}×${state.height} · ${state.fps} fps")
    Spacer(Modifier.height(12.dp))
    Button(onClick = CastController::stopCasting) { Text(text = stringResource(R.string.action_stop_cast)) }

    Spacer(Modifier.height(20.dp))
    Text(stringResource(R.string.board_volume), color = PixelColors.Navy, style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // This is the Unicode minus sign rather than a hyphen, paired with the "+" below.
        OutlinedButton(onClick = BoardVolume::down) { Text(text = "\u2212", style = MaterialTheme.typography.titleLarge) }
        Text("$percent %", color = PixelColors.Navy, style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = BoardVolume::up) { Text(text = "+", style = MaterialTheme.typography.titleLarge) }
    }
    Hint(stringResource(R.string.board_volume_hint))

    Spacer(Modifier.height(20.dp))
    soundText(note)?.let { Hint(stringResource(it)) }
    when (note) {
        SoundNote.ALSO_ON_PHONE ->
            TextButton(onClick = CastController::silencePhone) { Text(text = stringResource(R.string.action_silence_phone)) }
        // The missing permission is granted on the app's page of the system settings.
        SoundNote.NO_PERMISSION -> TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
            )
        }) { Text(text = stringResource(R.string.action_sound_settings)) }
        else -> {}
    }
    // A tone apps may capture, and one they may not: which of them the board plays shows where
    // the phone's sound goes.
    TextButton(onClick = { TestTone.play() }) { Text(text = stringResource(R.string.action_test_tone)) }
    TextButton(onClick = { TestTone.play(shareable = false) }) { Text(text = stringResource(R.string.action_test_tone_blocked)) }

    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.cast_keep_screen), color = PixelColors.Navy, modifier = Modifier.weight(1f))
        Switch(checked = keep, onCheckedChange = { keep = it; CastController.setKeepScreenDim(it) })
    }
    Hint(stringResource(R.string.cast_keep_screen_hint))
    Spacer(Modifier.height(20.dp))
    TextButton(onClick = CastController::disconnect) { Text(text = stringResource(R.string.action_disconnect)) }
    TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
}

/** NONE says nothing. */
private fun soundText(note: SoundNote): Int? = when (note) {
    SoundNote.NONE -> null
    SoundNote.ON_BOARD -> R.string.sound_on_board
    SoundNote.OTHER_SOURCE -> R.string.sound_other_source
    SoundNote.NO_PERMISSION -> R.string.sound_no_permission
    SoundNote.UNSUPPORTED -> R.string.sound_unsupported
    SoundNote.APP_BLOCKED -> R.string.sound_app_blocked
    SoundNote.ALSO_ON_PHONE -> R.string.sound_also_on_phone
    SoundNote.FAILED -> R.string.sound_failed
}

/** The board asks for the PIN it shows; a wrong one asks again. */
@Composable
private fun PinDialog(state: CastState.PinNeeded) {
    // Keyed on the state, so a wrong PIN clears the field.
    var pin by rememberSaveable(state) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = CastController::disconnect,
        title = { Text(stringResource(R.string.pin_title)) },
        text = {
            Column {
                Text(stringResource(R.string.pin_hint))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text(text = stringResource(R.string.pin_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (state.wrong) Text(stringResource(R.string.pin_wrong), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = { CastController.sendPin(pin) }) { Text(text = stringResource(R.string.action_send_pin)) }
        },
        dismissButton = {
            TextButton(onClick = CastController::disconnect) { Text(text = stringResource(R.string.action_cancel)) }
        },
    )
}

/** The boards found nearby, then a code or address typed in. */
@Composable
internal fun BoardPicker(onChoose: (BoardTarget) -> Unit) {
    val boards by CastController.boards.collectAsState()
    // The first scans answer within seconds; until then an empty list means still looking.
    var searching by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(6_000)
        searching = false
    }
    if (boards.isEmpty()) Hint(stringResource(if (searching) R.string.boards_searching else R.string.boards_none))
    boards.forEach { found ->
        BoardTile(found) {
            val a = found.announcement
            // The identity remembered for the address comes along; the board page, connect and
            // the files sent read the remembered one again themselves.
            val target = CastController.targetFor(found.address) ?: BoardTarget(found.address)
            onChoose(target.copy(port = a.port, name = a.name))
        }
        Spacer(Modifier.height(8.dp))
    }

    Spacer(Modifier.height(24.dp))
    Text(stringResource(R.string.code_title), color = PixelColors.Navy, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    var code by rememberSaveable { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; bad = false },
        // fillMaxWidth is needed, since centering has no effect when the text only wraps its own
        // width.
        placeholder = { Text(text = stringResource(R.string.code_hint), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
        singleLine = true,
        isError = bad,
        modifier = Modifier.fillMaxWidth(),
    )
    if (bad) Text(stringResource(R.string.error_bad_code), color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.height(8.dp))
    Button(
        onClick = {
            val target = CastController.targetFor(code)
            if (target == null) bad = true else onChoose(target)
        },
        enabled = code.isNotBlank(),
    ) { Text(stringResource(R.string.action_connect)) }
    if (BuildConfig.DEBUG) Hint(stringResource(R.string.dev_build_note))
}

/** One found board: its name, and whether it has a free tile. */
@Composable
private fun BoardTile(found: FoundBoard, onClick: () -> Unit) {
    val free = found.announcement.freeTiles > 0
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(PhoneLight)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(found.announcement.name, color = PixelColors.Navy, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(if (free) R.string.boards_free else R.string.boards_full),
            color = if (free) PixelColors.Orange else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

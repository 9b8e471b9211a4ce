/*
 * The board's screen on the phone. The picture is a BoardVideoView bound to the controller's
 * decoder; the system bars hide while it shows. A round menu button floats over the picture: a
 * drag moves it, a tap opens the menu with the control switch, the control's state and Stop.
 * Back stops the view too.
 */
package com.fenvinex.app

import android.app.Activity
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.fenvinex.brand.PixelColors
import kotlin.math.roundToInt

/** The board's picture while viewing, with the floating menu; [onStop] ends the view. */
@Composable
internal fun ViewScreen(state: CastState.Viewing, onStop: () -> Unit) {
    val view = LocalView.current
    // The bars come back when the screen goes.
    DisposableEffect(Unit) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        ImmersiveDisposable(controller)
    }
    // A finished back gesture stops the view; a cancelled one leaves it.
    val back = remember(onStop) { BackPressAction(onStop) }
    PredictiveBackHandler { progress ->
        progress.collect {}
        back.perform()
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                BoardVideoView(ctx, CastController::setViewSurface).apply { onBoardTouch = CastController::sendBoardTouch }
            },
            update = {
                it.setContentSize(state.width, state.height)
                it.touchToBoard = state.control == "granted"
            },
            modifier = Modifier.fillMaxSize(),
        )
        if (!state.showing) {
            Text(
                stringResource(if (state.prompt) R.string.view_waiting_prompt else R.string.view_waiting),
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        }

        // The button's place is kept as fractions of the room it can move in, so it stays put
        // across a rotation.
        val button = 48.dp
        val density = LocalDensity.current
        val spanX = rememberUpdatedState(with(density) { (maxWidth - button).toPx() }.coerceAtLeast(1f))
        val spanY = rememberUpdatedState(with(density) { (maxHeight - button).toPx() }.coerceAtLeast(1f))
        val fx = remember { mutableFloatStateOf(1f) }
        val fy = remember { mutableFloatStateOf(0f) }
        val open = remember { mutableStateOf(false) }
        val label = stringResource(R.string.view_menu)
        Box(
            Modifier.offset {
                IntOffset((fx.floatValue * spanX.value).roundToInt(), (fy.floatValue * spanY.value).roundToInt())
            }
                .size(button)
                .clip(CircleShape)
                .background(PixelColors.Navy.copy(alpha = 0.8f))
                .semantics { contentDescription = label }
                .pointerInput(Unit, FloatingMenuTapHandler(open))
                .pointerInput(Unit, FloatingMenuDragHandler(fx, spanX, fy, spanY)),
            contentAlignment = Alignment.Center,
        ) {
            Text("☰", color = PixelColors.White, style = MaterialTheme.typography.titleLarge)
        }
        if (open.value) ViewMenu(state, onStop, Modifier.align(Alignment.Center))
    }
}

/** The viewing line, the control switch with its state, and Stop. */
@Composable
private fun ViewMenu(state: CastState.Viewing, onStop: () -> Unit, modifier: Modifier) {
    Column(
        modifier.widthIn(max = 360.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(PixelColors.Navy.copy(alpha = 0.95f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("${stringResource(R.string.view_viewing)}: ${state.board}", color = PixelColors.White)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.view_control_switch), color = PixelColors.White, modifier = Modifier.weight(1f))
            Switch(
                checked = state.controlWanted,
                onCheckedChange = CastController::setControlWanted,
                enabled = state.control != "unavailable",
            )
        }
        Text(stringResource(controlText(state)), color = PixelColors.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
        Button(onClick = onStop, modifier = Modifier.align(Alignment.End)) {
            Text(
                stringResource(R.string.view_stop),
            )
        }
    }
}

/** The line under the switch: who controls the board, or why this phone does not. */
private fun controlText(s: CastState.Viewing): Int = when (s.control) {
    "granted" -> R.string.view_you_control
    "pending" -> R.string.view_control_waiting
    "unavailable" -> R.string.view_only_board
    "busy" -> if (s.controlNote == "another_request") R.string.view_control_other_request else R.string.view_controlled_by
    else -> when (s.controlNote) {
        "denied_by_board" -> R.string.view_control_denied
        "no_answer" -> R.string.view_control_no_answer
        "revoked_by_board" -> R.string.view_control_revoked
        "denied_recently" -> R.string.view_control_wait
        else -> R.string.view_control_hint
    }
}

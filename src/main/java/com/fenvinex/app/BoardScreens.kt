/*
 * Compose screens for picking a board and for acting on the picked one, plus a saver that lets a
 * picked board, or no board, survive saved-state restore. BoardsHome lists boards and can start a
 * new scan. BoardPage shows one BoardTarget and its action buttons. Neither screen navigates or
 * keeps state itself: each choice or button press goes out through the callbacks the caller passes
 * in.
 */
package com.fenvinex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.fenvinex.brand.PixelColors
import com.fenvinex.protocol.Fingerprint
import com.fenvinex.protocol.Protocol

/**
 * Flattens a target into four strings (address, port as text, fingerprint or an empty string,
 * name), and null into an empty list. On restore, a list shorter than four gives null, so a
 * missing board round-trips as null. A port that fails to parse falls back to
 * Protocol.PORT_CONTROL. An empty fingerprint string comes back as null, so a target saved with
 * fingerprint null restores with null too.
 */
internal val BoardTargetSaver = listSaver<BoardTarget?, Any>(
    save = { t -> if (t == null) emptyList() else listOf(t.address, t.port.toString(), t.fingerprint ?: "", t.name) },
    restore = { v ->
        if (v.size < 4) null
        else BoardTarget(
            address = v[0] as String,
            port = (v[1] as String).toIntOrNull() ?: Protocol.PORT_CONTROL,
            fingerprint = (v[2] as String).ifEmpty { null },
            name = v[3] as String,
        )
    },
)

/** The boards found, with a button to search again. */
@Composable
internal fun BoardsHome(onChoose: (BoardTarget) -> Unit, onLicenses: () -> Unit) {
    // Both screens put FilesPanel first, above the title or board name.
    ScreenColumn(align = Alignment.CenterHorizontally) {
        FilesPanel()
        Title(stringResource(R.string.boards_found))
        Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
            // Only starts a new scan through CastController; the button leaves this screen as it
            // is.
            TextButton(onClick = { CastController.scan() }) {
                Text(text = stringResource(R.string.boards_search_again), color = PixelColors.Orange, style = MaterialTheme.typography.labelLarge)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The chooser callback passes through unchanged, so picking a board is handled entirely by
        // the caller.
        BoardPicker(onChoose)
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onLicenses) {
            Text(text = stringResource(com.fenvinex.brand.R.string.licenses_title), color = PixelColors.Navy.copy(alpha = .7f), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The board's page: its name and fingerprint, and the cast, view and send buttons. */
@Composable
internal fun BoardPage(
    board: BoardTarget,
    onCast: () -> Unit,
    onView: () -> Unit,
    onFiles: () -> Unit,
    onOther: () -> Unit,
) {
    ScreenColumn(centerVertically = true, align = Alignment.CenterHorizontally) {
        FilesPanel()
        Spacer(Modifier.height(8.dp))
        Text(
            board.name,
            color = PixelColors.Navy,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fillMaxWidth(),
        )
        // The label and short fingerprint appear only when a fingerprint is present. Without one,
        // the name is followed directly by the 28dp gap before the action buttons.
        board.fingerprint?.let { fp ->
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.boards_id_label),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.width(6.dp))
                // Forces left-to-right only around the fingerprint text, so its characters keep
                // their order under a right-to-left locale, while the label row still follows the
                // locale.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) {
                    Text(
                        Fingerprint.short(fp),
                        color = PixelColors.Orange,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        Spacer(Modifier.height(28.dp))
        // When adaptive.roomy is true the two round buttons sit 40dp apart; otherwise they sit
        // 16dp apart, centred either way.
        val adaptive = LocalAdaptive.current
        Row(
            horizontalArrangement = Arrangement.spacedBy(
                if (adaptive.roomy) 40.dp else 16.dp, Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            RoundAction(stringResource(R.string.home_cast), RoundIcon.CAST, PixelColors.Orange, onCast)
            RoundAction(stringResource(R.string.home_view), RoundIcon.VIEW, PixelColors.Navy, onView)
        }
        Spacer(Modifier.height(24.dp))
        SendFilesButton(onFiles)
        Spacer(Modifier.height(16.dp))
        // Leaves this board's page through onOther, the same way the other buttons hand their
        // actions to the caller.
        TextButton(onClick = onOther) {
            Text(text = stringResource(R.string.chosen_other_board), color = PixelColors.Navy.copy(alpha = .8f), style = MaterialTheme.typography.labelLarge)
        }
    }
}

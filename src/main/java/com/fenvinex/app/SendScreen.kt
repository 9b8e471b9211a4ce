/*
 * File transfers on screen. SendScreen follows the files just picked or shared to the board;
 * FilesPanel is the small card on the home and board screens for a transfer that runs or has
 * ended in either direction. Both read PhoneFiles.state.
 */
package com.fenvinex.app

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenvinex.brand.PixelColors

/** The files in [streams] on their way to the board; [onClose] leaves the screen. */
@Composable
fun SendScreen(streams: List<Uri>, onClose: () -> Unit) {
    val state by PhoneFiles.state.collectAsState()
    ScreenColumn(centerVertically = true, align = Alignment.CenterHorizontally) {
        Title(stringResource(R.string.files_send))
        // Idle: nothing was started (no board linked), so only the count of the files shows.
        if (state is FilesState.Idle) FilesLine(pluralStringResource(R.plurals.files_count, streams.size, streams.size))
        else FilesStatus(state)
        Spacer(Modifier.height(16.dp))
        if (state is FilesState.Working) {
            TextButton(onClick = PhoneFiles::cancel) { Text(text = stringResource(R.string.action_cancel)) }
        } else {
            Button(onClick = { PhoneFiles.dismiss(); onClose() }) { Text(text = stringResource(R.string.action_close)) }
        }
    }
}

/** A transfer that runs or has ended, on the home and board screens; nothing when idle. */
@Composable
fun FilesPanel() {
    val state by PhoneFiles.state.collectAsState()
    if (state is FilesState.Idle) return
    Column(
        Modifier.fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(PhoneLight)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FilesStatus(state)
        if (state is FilesState.Working) {
            TextButton(onClick = PhoneFiles::cancel) { Text(text = stringResource(R.string.action_cancel)) }
        } else {
            TextButton(onClick = PhoneFiles::dismiss) { Text(text = stringResource(R.string.action_close)) }
        }
    }
}

/** The state's words, and the progress bar while the files move. */
@Composable
private fun FilesStatus(state: FilesState) {
    when (state) {
        is FilesState.Idle -> {}
        is FilesState.Working -> {
            FilesLine(stringResource(if (state.sending) R.string.files_sending else R.string.files_receiving))
            FilesLine(stringResource(R.string.files_from, state.board))
            // The board may still be asking someone to accept the files.
            if (state.awaitingApproval) FilesLine(stringResource(R.string.state_waiting_approval))
            Spacer(Modifier.height(8.dp))
            // With no total yet the bar runs without a measure.
            if (state.total > 0) {
                LinearProgressIndicator(
                    progress = { (state.done.toFloat() / state.total).coerceIn(0f, 1f) },
                    color = PixelColors.Orange,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                LinearProgressIndicator(color = PixelColors.Orange, modifier = Modifier.fillMaxWidth())
            }
        }
        is FilesState.Done -> {
            FilesLine(stringResource(if (state.sent) R.string.files_sent else R.string.files_saved))
            FilesLine(pluralStringResource(R.plurals.files_count, state.count, state.count))
        }
        is FilesState.Failed -> FilesLine(state.text)
    }
}

@Composable
private fun FilesLine(text: String) {
    Text(
        text,
        color = PixelColors.Navy,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth(),
    )
}

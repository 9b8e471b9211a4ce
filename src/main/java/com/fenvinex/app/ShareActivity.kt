/*
 * Receives files from the system share sheet, keeps the content links it is allowed to handle,
 * sends them to the current board once, and then shows the send screen for them. In onCreate,
 * shared() merges the EXTRA_STREAM extras with the intent's clip data, removes duplicates and
 * filters the result. An empty result closes the activity before any screen is built. onStart and
 * onStop report this activity's visibility to AppVisible.
 */
package com.fenvinex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.fenvinex.protocol.ShareRules

/**
 * System share sheet entry: sends the shared files to the current board
 * and shows the send screen.
 */
class ShareActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context becomes this activity's base context, so it is in place before
        // onCreate builds any screen.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CastController.init(this)
        val streams = shared(intent)
        if (streams.isEmpty()) {
            finish()
            return
        }
        // Only on the first start, not again after a recreation.
        if (savedInstanceState == null) {
            // With no current board nothing is sent, but the send screen is still shown.
            CastController.currentBoard()?.let { board -> PhoneFiles.send(this, board, streams) }
        }
        setContent {
            PhoneFrame {
                // Keyed on the activity, so recompositions reuse the same close callback.
                val closeShare = remember(this) { { finish() } }
                SendScreen(streams = streams, onClose = closeShare)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppVisible.started()
    }

    override fun onStop() {
        AppVisible.stopped()
        super.onStop()
    }

    private fun shared(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        // A set, so a link found both in EXTRA_STREAM and in the clip data is kept once, in the
        // order it was first seen.
        val uris = mutableSetOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> stream(intent)?.let(uris::add)
            Intent.ACTION_SEND_MULTIPLE -> streams(intent)?.let(uris::addAll)
        }
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
        }
        // Keeps only the links ShareRules allows.
        return uris.filter {
            ShareRules.allowedLink(it.scheme, it.authority, it.path, packageName)
        }
    }

    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    private fun streams(intent: Intent): List<Uri>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }
}

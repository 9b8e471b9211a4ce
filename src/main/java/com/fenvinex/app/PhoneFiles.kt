package com.fenvinex.app

import android.content.Context
import android.net.Uri
import android.util.Log

import com.fenvinex.protocol.Auth
import com.fenvinex.protocol.FileClient
import com.fenvinex.protocol.FileClientListener
import com.fenvinex.protocol.FileEntry
import com.fenvinex.protocol.FileResult
import com.fenvinex.protocol.FileRules
import com.fenvinex.protocol.FilesReady
import com.fenvinex.protocol.Hello
import com.fenvinex.protocol.Protocol
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.SenderListener

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs one file job at a time, phone-side. A job goes either way: send the chosen files to the
 * board, or receive the files the board announced as ready. Every call names its board.
 *
 * Only ever one at a time, enforced here rather than left to the UI.
 */
object PhoneFiles {
    /** Backoff in seconds between retries of a dropped or unreachable link. Five attempts are
     *  ~60 seconds of waiting. */
    private val RETRY_S = longArrayOf(2, 4, 8, 16, 30)
    /** Progress, approval and outcome of the current transfer. */
    private val _state = MutableStateFlow<FilesState>(FilesState.Idle)
    val state: StateFlow<FilesState> = _state

    @Volatile private var client: FileClient? = null
    @Volatile private var running = false
    @Volatile private var cancelled = false

    val busy: Boolean get() = running

    /** Null means it started; otherwise the reason, in words, for the screen to show. */
    fun send(context: Context, target: BoardTarget, uris: List<Uri>): String? {
        val app = context.applicationContext
        // The check and the later start are not one atomic step, so two calls racing from
        // different threads can both pass.
        if (running) return app.getString(R.string.files_busy_phone)

        // Opened before the thread starts. Any failure closes and drops the whole batch, not
        // just the file that failed.
        val sources = ArrayList<UriSource>()
        for (uri in uris) {
            // Any exception from opening counts as a failed read; the sources already opened are
            // closed before returning.
            val source = runCatching { UriSource.open(app, uri) }.getOrNull()
            if (source == null) {
                sources.forEach { it.close() }
                return app.getString(R.string.files_read_failed)
            }
            sources.add(source)
        }
        // A non-null result is a reason code that goes through reasonText, and nothing has started
        // yet, so the sources are closed here.
        FileRules.check(sources.map { FileEntry(it.name, it.size) })?.let {
            sources.forEach { source -> source.close() }
            return reasonText(app, it, sending = true)
        }

        start(app, FilesState.Working(target.name, sending = true, total = sources.sumOf { it.size })) {
            // Created once per job, outside the retry loop, so every reconnect attempt sends under
            // the same id.
            val id = FileRules.newId()
            try {
                run(app, target, sending = true) { listener ->
                    FileClient(
                        hello = hello(app),
                        listener = listener,
                        identity = DeviceInfo.identity(app),
                    ).also { client = it }.send(target.address, target.port, id, sources, target.fingerprint)
                }
            } finally {
                // Closed only after the loop settles, so the same open sources are handed to every
                // attempt.
                sources.forEach { it.close() }
            }
        }
        return null
    }

    fun fetch(context: Context, target: BoardTarget, ready: FilesReady) {
        val app = context.applicationContext
        // Unlike send, a busy phone gives no reason back; the request is simply dropped.
        if (running) return
        val name = ready.from.ifEmpty { target.name }
        start(app, FilesState.Working(name, sending = false, total = ready.total)) {
            // One inbox for the whole transfer, kept across reconnects.
            val inbox = ReceivedFiles.inbox(app)
            run(app, target.copy(name = name), sending = false) { listener ->
                FileClient(
                    hello = hello(app),
                    listener = listener,
                    identity = DeviceInfo.identity(app),
                    inbox = inbox,
                ).also { client = it }.pull(target.address, target.port, ready.id, target.fingerprint)
            }
        }
    }

    /**
     * The flag is set before the client is cancelled, so the failure that cancelling produces is
     * read by loop as a cancel and ends in Idle rather than Failed.
     */
    fun cancel() { cancelled = true; client?.cancel() }

    /** Back to Idle from a finished or abandoned sheet. Ignored mid-run so a tap can never
     *  hide an in-flight transfer from the UI while it keeps going. */
    fun dismiss() { if (!running) _state.value = FilesState.Idle }

    private fun hello(context: Context) = Hello(
        Protocol.VERSION_MIN, Protocol.VERSION_MAX,
        deviceId = DeviceInfo.deviceId(context),
        name = DeviceInfo.name(context),
        platform = "android", appVersion = BuildInfo.VERSION,
        files = true,
    )

    /** Shared wrapper for both directions, keeping the foreground service in sync with the
     *  actual duration of the work and making sure a crash can't leave it running or the
     *  screen stuck on Working forever. */
    private fun start(context: Context, first: FilesState.Working, work: () -> Unit) {
        // Set on the caller's thread before the worker exists, so a second call made while the
        // thread is starting already sees busy.
        running = true
        cancelled = false
        _state.value = first
        FileService.start(context)
        Thread({
            try {
                work()
            } catch (e: Exception) {
                Log.w(TAG, "file transfer failed", e)
                _state.value = FilesState.Failed(context.getString(R.string.files_failed))
            } finally {
                // Cleared only after work has settled the state, so busy stays true until the
                // final state has been published.
                client = null
                running = false
                FileService.stop(context)
            }
        }, "phone-files").start()
    }

    /** Shared retry/approval loop for both directions. */
    private fun run(
        context: Context,
        target: BoardTarget,
        sending: Boolean,
        open: (FileClientListener) -> Unit,
    ) = loop(
        target = target,
        sending = sending,
        state = _state,
        isCancelled = { cancelled },
        sleep = { Thread.sleep(it) },
        askApproval = { askApproval(context, target) },
        onProgress = { done, total -> FileService.progress(context, target.name, sending, done, total) },
        // Publishes the whole received set at once.
        onReceived = { files ->
            val saved = ReceivedFiles.publish(context, files)
            _state.value =
                if (saved.isEmpty()) FilesState.Failed(context.getString(R.string.files_save_failed))
                else FilesState.Done(target.name, sent = false, count = saved.size)
            ReceivedFiles.arrived(context, target.name, saved)
        },
        failText = { reasonText(context, it, sending) },
        open = open,
    )

    /**
     * Runs the transfer until it settles: cancelled (→ Idle), sent (→ Done), received
     * (→ [onReceived]), or failed (→ Failed with [failText]'s words). A "not_approved" answer
     * asks for approval once; dropped or unreachable links are retried with backoff.
     */
    internal fun loop(
        target: BoardTarget,
        sending: Boolean,
        state: MutableStateFlow<FilesState>,
        isCancelled: () -> Boolean,
        sleep: (Long) -> Unit,
        askApproval: () -> String?,
        onProgress: (done: Long, total: Long) -> Unit,
        onReceived: (List<File>) -> Unit,
        failText: (String) -> String,
        open: (FileClientListener) -> Unit,
    ) {
        var attempt = 0
        var asked = false
        while (true) {
            // A fresh queue for each attempt, so a result from an earlier client can never be read
            // by a later attempt.
            val results = LinkedBlockingQueue<FileResult>()
            open(object : FileClientListener {
                override fun onProgress(done: Long, total: Long) {
                    state.value = FilesState.Working(target.name, sending, done, total)
                    onProgress.invoke(done, total)
                }
                override fun onFinished(result: FileResult) { results.add(result) }
            })
            // Blocks with no timeout. Every open must end in onFinished, or this thread and busy
            // stay stuck.
            val got = results.take()
            // Checked before the result, so whatever a cancelled transfer reports, the outcome is
            // Idle.
            if (isCancelled()) { state.value = FilesState.Idle; return }
            when (got) {
                is FileResult.Sent -> {
                    state.value = FilesState.Done(target.name, sent = true, count = got.count); return
                }
                is FileResult.Received -> { onReceived(got.files); return }
                is FileResult.Failed -> {
                    // Only one approval round per job; a second "not_approved" falls through to
                    // the failure text.
                    if (got.reason == "not_approved" && !asked) {
                        asked = true
                        state.value = FilesState.Working(target.name, sending, awaitingApproval = true)
                        val refusal = askApproval()
                        // A cancel made while waiting for the answer ends the job here, before
                        // another connection is opened.
                        if (isCancelled()) { state.value = FilesState.Idle; return }
                        if (refusal != null) { state.value = FilesState.Failed(refusal); return }
                        state.value = FilesState.Working(target.name, sending)
                        // An approval round does not use up a retry attempt.
                        continue
                    }
                    // The attempt count spans the whole job: at most five retries (2+4+8+16+30 =
                    // 60 s of sleep), and the sixth drop fails.
                    if ((got.reason == "connection_lost" || got.reason == "unreachable") && attempt < RETRY_S.size) {
                        // Seconds to milliseconds, e.g. 8 becomes 8000.
                        sleep(RETRY_S[attempt++] * 1000)
                        // A cancel made during the sleep ends the job here without opening another
                        // connection.
                        if (isCancelled()) { state.value = FilesState.Idle; return }
                        continue
                    }
                    state.value = FilesState.Failed(failText(got.reason)); return
                }
            }
        }
    }

    /**
     * Connects, says Hello, and waits up to 90 seconds for the board's approval answer.
     * Returns null once it lands on "approved" (or the transfer was cancelled), otherwise a
     * ready-to-show reason string.
     */
    private fun askApproval(context: Context, target: BoardTarget): String? {
        // Holds either an Auth or the "closed" marker from onClosed.
        val outcome = LinkedBlockingQueue<Any>()
        val sender = SenderClient(hello(context), object : SenderListener {
            override fun onAuth(auth: Auth) {
                outcome.add(auth)
            }
            override fun onClosed(error: Throwable?) {
                outcome.add("closed")
            }
        }, DeviceInfo.identity(context))
        try {
            sender.connect(target.address, target.port, expectedBoard = target.fingerprint)
        } catch (e: Exception) {
            return context.getString(R.string.files_unreachable)
        }
        try {
            val deadline = System.currentTimeMillis() + 90_000
            while (!cancelled) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) return context.getString(R.string.files_no_answer)
                // Polls in slices of at most 500 ms, so a cancel is noticed within about half a
                // second.
                val got = outcome.poll(remaining.coerceAtMost(500), TimeUnit.MILLISECONDS) ?: continue
                // Anything that is not an Auth means the link closed before an answer arrived.
                val auth = got as? Auth ?: return context.getString(R.string.error_disconnected)
                when (auth.state) {
                    "pending" -> continue
                    "approved" -> return null
                    "pin_required" -> return context.getString(R.string.files_pin_first)
                    else -> return context.getString(R.string.error_denied)
                }
            }
            // Reached only when cancelled; loop then sees the cancel and goes to Idle.
            return null
        } finally {
            sender.close()
        }
    }

    /** Text for a failure reason; [sending] picks the wording for the direction. */
    fun reasonText(context: Context, reason: String, sending: Boolean): String =
        context.getString(reasonRes(reason, sending))

    /**
     * Unknown reasons fall back to a generic failure worded for the direction.
     */
    @androidx.annotation.StringRes
    internal fun reasonRes(reason: String, sending: Boolean): Int = when (reason) {
        "too_many" -> R.string.files_too_many
        "too_big" -> R.string.files_too_big
        "no_files" -> R.string.files_old_board
        "no_space" -> if (sending) R.string.files_no_space_board else R.string.files_no_space_phone
        "read_failed" -> R.string.files_read_failed
        "wrong_board" -> R.string.files_wrong_board
        "busy" -> R.string.files_busy_board
        "not_allowed", "denied" -> R.string.error_denied
        "unreachable" -> R.string.files_unreachable
        "connection_lost" -> R.string.files_unreachable
        else -> if (sending) R.string.files_failed else R.string.files_save_failed
    }

    private const val TAG = "FenviNexFiles"
}

/*
 * Runs a single client-side transfer. send or pull records the sizes, the id and a deferred job,
 * and open then connects, optionally over TLS with a pinned board. It then starts a PspConnection
 * and sends the hello. Incoming control messages go through onControl: an approved auth runs the
 * job, while offers, answers and cancels go on to a FileEndpoint, which reports back through the
 * private hub. Every outcome goes through finish, where a compare-and-set lets only the first
 * result reach the listener and stops the answer timer. Outgoing bytes are counted by wrapping
 * each source, so reads add to one shared counter that is reported at a limited rate.
 */
package com.fenvinex.protocol

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.net.SocketFactory

/**
 * One file transfer over one connection, as the side that opened it.
 *
 * The queued job runs once the peer approves. If neither an offer, an answer nor a cancel
 * arrives within [answerTimeoutMs], the transfer fails with [NO_FILES] and the link is closed.
 */
internal class FileClient(
    hello: Hello,
    private val listener: FileClientListener,
    private val identity: TlsIdentity? = null,
    private val inbox: FileInbox? = null,
    private val socketFactory: SocketFactory = SocketFactory.getDefault(),
    private val answerTimeoutMs: Long = 10_000
) : ConnectionListener {

    /**
     * These are failure reasons put into FileResult.Failed: WRONG_BOARD and UNREACHABLE come from
     * open, DENIED and NOT_APPROVED from auth verdicts, CONNECTION_LOST from onClosed, and
     * NO_FILES from the timer or an unknown auth state.
     */
    companion object {
        const val NO_FILES = "no_files"
        const val CONNECTION_LOST = "connection_lost"
        const val UNREACHABLE = "unreachable"
        const val DENIED = "denied"
        const val NOT_APPROVED = "not_approved"
        const val WRONG_BOARD = "wrong_board"
    }

    /** The hello sent on connecting, with the files purpose. */
    private val hello = hello.copy(purpose = HelloPurpose.FILES)

    /** Set after the TLS handshake when an identity is used. */
    @Volatile var boardFingerprint: String? = null
        private set

    @Volatile private var connection: PspConnection? = null
    @Volatile private var endpoint: FileEndpoint? = null
    @Volatile private var currentId: String? = null
    @Volatile private var answered = false
    @Volatile private var job: (() -> Unit)? = null

    /**
     * Once this is true, later results, cancels and a socket that finishes connecting late are all
     * dropped.
     */
    private val finished = AtomicBoolean(false)
    @Volatile private var timer: ScheduledExecutorService? = null

    /** Sizes of the files in the current transfer. */
    @Volatile private var sizes: List<Long> = emptyList()
    /**
     * This is summed on each read, so it follows whatever sizes a later offer sets.
     */
    private val total
        get() = sizes.sum()
    /**
     * Holds bytes counted by CountingSource reads, and is reset to the resume point by each
     * accepted FileAnswer.
     */
    private val progress = AtomicLong(0)

    /**
     * Receives FileEndpoint's callbacks; each terminal callback records the result first and only
     * then calls closeAfterPending on the connection.
     */
    private val hub = object : FileHub {
        override fun inbox(): FileInbox? = this@FileClient.inbox

        override fun onReceiving(deviceName: String, received: Long, total: Long) {
            // Negative received values are not passed on.
            if (received >= 0) listener.onProgress(received, total)
        }

        override fun onReceived(deviceName: String, deviceId: String, folder: File, files: List<File>) {
            finish(FileResult.Received(offerFrom, folder, files))
            connection?.closeAfterPending()
        }

        override fun onSent(deviceId: String, id: String, ok: Boolean, reason: String?) {
            if (ok) listener.onProgress(total, total)
            // For example, sizes [100, 50] that end well give onProgress(150, 150) and then
            // Sent(2, 150); a failure with no reason is reported as "cancelled".
            finish(if (ok) FileResult.Sent(sizes.size, total) else FileResult.Failed(reason ?: "cancelled"))
            connection?.closeAfterPending()
        }

        override fun onRefused(id: String, reason: String) {
            finish(FileResult.Failed(reason))
            connection?.closeAfterPending()
        }
    }

    /** Sender named by the last offer. */
    @Volatile private var offerFrom: String = ""

    /**
     * Connects and sends [sources]. When TLS is used, [expectedBoard] pins the identity of
     * the board that answers.
     */
    fun send(
        host: String,
        port: Int,
        sendId: String,
        sources: List<FileSource>,
        expectedBoard: String? = null,
        timeoutMs: Int = 4000
    ) {
        // The sizes are taken from the unwrapped sources, and only the wrapped ones are handed to
        // the job.
        this.sizes = sources.map { it.size }
        this.currentId = sendId
        val counted = sources.map { CountingSource(it) }
        // endpoint is still null here; the lambda reads it when approval invokes it, which is
        // after open has set it.
        this.job = { endpoint?.startSend(sendId, counted) }
        open(host, port, expectedBoard, timeoutMs)
    }

    /** Connects and fetches the transfer [readyId] into the inbox. */
    fun pull(host: String, port: Int, readyId: String, expectedBoard: String? = null, timeoutMs: Int = 4000) {
        // require throws before any socket is made when there is no inbox.
        require(inbox != null) { "a fetch needs an inbox" }
        this.currentId = readyId
        this.job = { connection?.send(FilePull(readyId)) }
        open(host, port, expectedBoard, timeoutMs)
    }

    fun cancel() {
        // Cancelling after a result does nothing. FileCancel is sent only if a connection and an
        // id both exist; before that, cancel only records the failure.
        if (finished.get()) return
        val c = connection
        val id = currentId
        if (id != null && c != null) {
            c.send(FileCancel(id, "cancelled"))
        }
        finish(FileResult.Failed("cancelled"))
        c?.closeAfterPending()
    }

    private fun open(host: String, port: Int, expectedBoard: String?, timeoutMs: Int) {
        // The plain socket is kept outside the try so that either failure path can close it.
        val plain = socketFactory.createSocket()
        val socket = try {
            plain.connect(InetSocketAddress(host, port), timeoutMs)
            if (identity == null) {
                plain
            } else {
                val tls = PspTls.connectClient(plain, host, port, identity, expectedBoard, timeoutMs)
                boardFingerprint = tls.boardFingerprint
                tls.socket
            }
        } catch (e: BoardIdentityException) {
            runCatching { plain.close() }
            return finish(FileResult.Failed(WRONG_BOARD))
        } catch (e: Exception) {
            runCatching { plain.close() }
            return finish(FileResult.Failed(UNREACHABLE))
        }
        // A cancel during the connect or handshake has already finished the transfer, so the new
        // socket is closed instead of used.
        if (finished.get()) {
            runCatching { socket.close() }
            return
        }
        val c = PspConnection(socket, this, label = "files")
        // connection and endpoint are set before start, so messages that arrive at once find them.
        connection = c
        endpoint = FileEndpoint(
            connection = c,
            deviceId = hello.deviceId,
            deviceName = "",
            hub = hub,
            ownName = { hello.name }
        )
        c.start()
        c.send(hello)
        watchAnswer()
    }

    private fun watchAnswer() {
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "psp-file-answer").apply { isDaemon = true }
        }
        timer = executor
        // A result that came before the timer was set found none to shut down, so it goes here.
        if (finished.get()) return executor.shutdown()
        // Only offers, answers and cancels set answered, so an approval with no further message
        // still fails after answerTimeoutMs (10 000 ms by default).
        executor.schedule({
            // Nothing answered in time.
            if (!answered && !finished.get()) {
                finish(FileResult.Failed(NO_FILES))
                connection?.close()
            }
        }, answerTimeoutMs, TimeUnit.MILLISECONDS)
    }

    /** The peer's auth verdict decides whether the queued job runs. */
    override fun onControl(connection: PspConnection, message: ControlMessage) {
        when (message) {
            is Auth -> when (message.state) {
                "approved" -> job?.invoke()
                "busy" -> end("busy")
                "denied" -> end(if (message.reason == NOT_APPROVED) NOT_APPROVED else DENIED)
                else -> end(NO_FILES)
            }
            is FileOffer -> {
                answered = true
                offerFrom = message.from
                currentId = message.id
                sizes = message.files.map { it.size }
                endpoint?.onControl(message)
            }
            is FileAnswer -> {
                answered = true
                // Progress restarts at the acknowledged file and offset.
                if (message.ok) progress.set(sizes.take(message.index.coerceIn(0, sizes.size)).sum() + message.offset)
                endpoint?.onControl(message)
            }
            is FileCancel -> {
                answered = true
                endpoint?.onControl(message)
                // The endpoint sees the cancel first; if its hub callback has already finished the
                // transfer, the failure from end is ignored.
                end(message.reason)
            }
            is Ping -> connection.send(Pong(System.currentTimeMillis(), message.ts))
            is Bye -> connection.close()
            else -> endpoint?.onControl(message)
        }
    }

    /**
     * Unlike the hub paths, this closes the connection with close, not closeAfterPending.
     */
    private fun end(reason: String) {
        finish(FileResult.Failed(reason))
        connection?.close()
    }

    override fun onFileData(connection: PspConnection, streamId: Int, data: ByteArray, offset: Int, length: Int) {
        endpoint?.onFileData(streamId, data, offset, length)
    }

    override fun onClosed(connection: PspConnection, error: Throwable?) {
        endpoint?.onClosed()
        // After a success or any earlier result, this failure is a no-op.
        finish(FileResult.Failed(CONNECTION_LOST))
    }

    private fun finish(result: FileResult) {
        // Only the first caller passes, so the timer is shut down and the listener told only once.
        if (!finished.compareAndSet(false, true)) return
        timer?.shutdownNow()
        listener.onFinished(result)
    }

    /** Counts outgoing bytes as they are read for sending. */
    private inner class CountingSource(private val inner: FileSource) : FileSource {
        override val name: String get() = inner.name
        override val size: Long get() = inner.size

        override fun open(offset: Long): InputStream {
            val stream = inner.open(offset)
            return object : FilterInputStream(stream) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    // A check of n > 0 skips end-of-stream (-1) and empty reads, so the counter
                    // only grows.
                    if (n > 0) report(progress.addAndGet(n.toLong()))
                    return n
                }
            }
        }
    }

    @Volatile private var lastReport = 0L

    /** Reports progress at most once every 200 ms. */
    private fun report(done: Long) {
        val now = System.nanoTime()
        // 200_000_000 ns is the 200 ms interval.
        if (now - lastReport < 200_000_000L) return
        lastReport = now
        // done is capped at total; for example, 160 counted against a total of 150 reports 150.
        listener.onProgress(done.coerceAtMost(total), total)
    }
}

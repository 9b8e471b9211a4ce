package com.fenvinex.protocol

import java.io.IOException

/**
 * The protocol side of one connection's file exchange.
 *
 * Three roles, all reachable from here:
 *  - receiving: [onControl] `file_offer` → `file_answer`, then [onFileData] for
 *    every piece of the pushed bytes, `file_done` per finished piece;
 *  - answering a pull: `file_pull` → looking the share up in [hub] → offering
 *    it to the pulling side;
 *  - sending: [startSend] sends the offer, then the protocol answers in
 *    [onControl] (`file_answer`, or `file_cancel`) and drives the [FileSender].
 *
 * One transfer at a time per connection: a second file in either direction is
 * refused with `busy`.
 *
 * Rate: the receiver sends its [FileHub.rate] in `file_answer`, and the sender
 * takes min(offered, own). Changes during a transfer travel as [FileRate].
 *
 * [sending] and [sender] are `@Volatile` since they are read and written from
 * more than one thread.
 */
class FileEndpoint(
    private val connection: PspConnection,
    /** Peer device id. */
    private val deviceId: String,
    /** Peer display name, used in progress and receive notifications. */
    private val deviceName: String,
    private val hub: FileHub,
    /** Our own name as it appears in an offer, read at send time. */
    private val ownName: () -> String,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // --- inbound ---

    private var incoming: FileInbox.Incoming? = null
    private var incomingId: String? = null

    // --- outbound ---

    @Volatile private var sending: Pair<String, List<FileSource>>? = null
    @Volatile private var sender: FileSender? = null

    // --- progress to the hub ---

    private var lastProgress = 0L

    // --- rate ---

    /** Value of [FileHub.rate] behind every rate message this side sent. */
    private var lastRate = 0L
    private var lastRateCheck = 0L

    /**
     * Dispatches one file control message; returns `false` when it is not ours so
     * the caller can route it elsewhere.
     */
    fun onControl(message: ControlMessage): Boolean = when (message) {
        is FileOffer -> { onOffer(message); true }
        is FileCancel -> { onCancel(message); true }
        is FilePull -> { onPull(message); true }
        is FileAnswer -> { onAnswer(message); true }
        is FileRate -> {
            // Rate changes for any other id are ignored.
            if (message.id == sending?.first)
                sender?.setRate(minOrNonZero(message.rate, hub.rate()))
            true
        }
        is FileDone -> { onDone(message); true }
        else -> false
    }

    private fun onOffer(offer: FileOffer) {
        if (incoming != null || sending != null) {
            connection.send(FileAnswer(offer.id, ok = false, reason = "busy"))
            return
        }
        val inbox = hub.inbox()
        if (inbox == null) {
            connection.send(FileAnswer(offer.id, ok = false, reason = "not_allowed"))
            hub.onRefused(offer.id, "not_allowed")
            return
        }
        val accepted = runCatching { inbox.begin(deviceId, offer) }.getOrElse {
            // Any failure to begin the file counts as a write failure.
            FileInbox.Refused("write_failed")
        }
        when (accepted) {
            is FileInbox.Refused -> {
                connection.send(FileAnswer(offer.id, ok = false, reason = accepted.reason))
                hub.onRefused(offer.id, accepted.reason)
            }
            is FileInbox.Accepted -> {
                incoming = accepted.incoming
                incomingId = offer.id
                // The rate announced in the answer. A later FileRate goes out only when hub.rate()
                // differs from it.
                lastRate = hub.rate()
                lastRateCheck = nowMs()
                connection.send(FileAnswer(
                    offer.id, true, null,
                    index = accepted.incoming.startIndex,
                    offset = accepted.incoming.startOffset,
                    rate = lastRate,
                ))
                // Runs after the answer is sent, so any file_done this produces reaches the peer
                // after file_answer.
                val settled = try {
                    accepted.incoming.settleEmpty()
                } catch (_: IOException) {
                    writeFailed()
                    return
                }
                afterWrite(settled)
            }
        }
    }

    /** Stream bytes of the accepted offer. */
    @Throws(ProtocolException::class)
    fun onFileData(stream: Int, data: ByteArray, off: Int, len: Int) {
        val current = incoming
            ?: throw ProtocolException("file piece without an accepted offer")
        val done: List<Int>
        try {
            done = current.write(stream, data, off, len)
        } catch (e: ProtocolException) {
            // The partial data stays. The exception is rethrown to the caller.
            current.abort(keep = true)
            incoming = null
            throw e
        } catch (_: IOException) {
            writeFailed()
            return
        }
        // Report the rate to the sender if it changed, at most once a second.
        val now = nowMs()
        // lastRateCheck is set on accept, so the first check comes at least a second later.
        if (now - lastRateCheck >= 1_000) {
            lastRateCheck = now
            val rate = hub.rate()
            if (rate != lastRate) {
                lastRate = rate
                // incomingId is set together with incoming in onOffer.
                connection.send(FileRate(incomingId!!, rate))
            }
        }
        // lastProgress starts at 0, so the first piece reports progress at once.
        if (now - lastProgress >= PROGRESS_MS) {
            lastProgress = now
            hub.onReceiving(deviceName, current.received, current.total)
        }
        afterWrite(done)
    }

    private fun afterWrite(done: List<Int>) {
        val current = incoming ?: return
        val id = incomingId ?: return
        for (index in done) connection.send(FileDone(id, index))
        if (current.finished) {
            incoming = null
            incomingId = null
            // Final progress update before reporting the saved files.
            hub.onReceiving(deviceName, current.total, current.total)
            hub.onReceived(deviceName, deviceId, current.folder, current.saved)
        }
    }

    private fun writeFailed() {
        val id = incomingId ?: return
        incoming?.abort(keep = true)
        incoming = null
        incomingId = null
        // Tell the peer the transfer died by a write error.
        connection.send(FileCancel(id, "write_failed"))
    }

    private fun onCancel(cancel: FileCancel) {
        if (cancel.id == incomingId) {
            incoming?.abort(keep = true)
            incoming = null
            incomingId = null
            // (-1, -1) clears the progress shown for the aborted transfer.
            hub.onReceiving(deviceName, -1, -1)
        }
        // Both directions are checked on their own, so one cancel can end both if the ids match.
        if (cancel.id == sending?.first) endSend(ok = false, reason = cancel.reason)
    }

    // --- pulling ---

    private fun onPull(pull: FilePull) {
        if (incoming != null || sending != null) {
            connection.send(FileCancel(pull.id, "busy"))
            return
        }
        val shared = hub.outgoing(deviceId, pull.id)
        if (shared == null || shared.isEmpty()) {
            connection.send(FileCancel(pull.id, "not_found"))
            return
        }
        startSend(pull.id, shared)
    }

    // --- outbound ---

    /**
     * Offers [sources] to the peer under [id]. The answer arrives in [onAnswer].
     */
    fun startSend(id: String, sources: List<FileSource>) {
        // Set before the offer goes out, so an immediate answer finds it and any offer or pull
        // that arrives meanwhile is refused as busy.
        sending = id to sources
        connection.send(FileOffer(id, ownName(), sources.map { FileEntry(it.name, it.size) }))
    }

    private fun onAnswer(answer: FileAnswer) {
        val (id, sources) = sending ?: return
        if (answer.id != id) return
        if (!answer.ok) {
            endSend(ok = false, reason = answer.reason ?: "not_allowed")
            return
        }
        // Out-of-range resume points are misbehavior → the connection is closed.
        if (answer.index < 0 || answer.index > sources.size || answer.offset < 0) {
            connection.close()
            return
        }
        // The receiver already holds everything: nothing to send, and the send is done.
        if (answer.index == sources.size) { endSend(ok = true, reason = null); return }
        sender = FileSender(
            connection, id, sources,
            startIndex = answer.index, startOffset = answer.offset,
            rate = minOrNonZero(answer.rate, hub.rate()),
            onFailed = { reason -> endSend(ok = false, reason = reason) },
        ).also { it.start() }
    }

    private fun onDone(done: FileDone) {
        val (id, sources) = sending ?: return
        // Only the final piece ends the send successfully. Earlier file_done messages are ignored.
        if (done.id == id && done.index == sources.size - 1) endSend(ok = true, reason = null)
    }

    // Returns early once sending is null, so the hub hears of a send only once, even after a
    // cancel followed by onClosed, or when the sender's thread and the connection's end it at
    // once: the check and the clearing are one step. Clearing sending before sender.cancel() also
    // makes any endSend called from the sender's onFailed during cancel a no-op.
    private fun endSend(ok: Boolean, reason: String?) {
        val (id, _) = synchronized(this) { sending.also { sending = null } } ?: return
        sender?.cancel()
        sender = null
        hub.onSent(deviceId, id, ok, reason)
    }

    // --- teardown ---

    /** The connection is leaving: abort the transfers in both directions; a received part stays for a resume. */
    fun onClosed() {
        incoming?.abort(keep = true)
        // Clear the progress shown for the aborted transfer.
        if (incoming != null) hub.onReceiving(deviceName, -1, -1)
        incoming = null
        endSend(ok = false, reason = "connection_lost")
    }

    /** The lower of two rates, zero or less meaning no limit. */
    private fun minOrNonZero(a: Long, b: Long): Long = when {
        // Zero or less means no limit, so a lone limit wins: (0, 5) gives 5, (4, 0) gives 4, (4,
        // 6) gives 4, and (-1, -3) gives 0, meaning no limit at all.
        a <= 0 -> b.coerceAtLeast(0)
        b <= 0 -> a
        else -> minOf(a, b)
    }

    // RATE_WHILE_CASTING is 3 shl 20 = 3,145,728 bytes per second.
    companion object {
        /** Rate in bytes per second (3 MiB/s) used while casting. */
        const val RATE_WHILE_CASTING = 3L shl 20

        /** Minimum interval between progress updates to the hub. */
        private const val PROGRESS_MS = 250L
    }
}

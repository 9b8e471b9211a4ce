package com.fenvinex.protocol

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * Writes [sources] (from [startIndex], [startOffset] into it) as `filedata` frames, paced
 * to [rate] bytes/s (0 means unpaced).
 *
 * One transfer to one peer. The work runs on a daemon thread at minimum priority.
 *
 * @param clockNs a monotonic clock; substituting one makes the pacing testable
 */
class FileSender(
    private val connection: PspConnection,
    private val id: String,
    private val sources: List<FileSource>,
    private val startIndex: Int,
    private val startOffset: Long,
    rate: Long,
    private val onFailed: (reason: String) -> Unit,
    private val clockNs: () -> Long = { System.nanoTime() },
    private val sleepMs: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** Bytes/s, changeable mid-transfer; 0 means unpaced. */
    private val rateNow = AtomicLong(rate)

    // Counts only bytes sent by this run, not the startOffset skipped.
    val sent = AtomicLong(0)
    private val cancelled = AtomicBoolean(false)
    private var thread: Thread? = null

    // A negative rate becomes 0, which means unpaced.
    fun setRate(rate: Long) = rateNow.set(rate.coerceAtLeast(0))

    fun start() {
        // A daemon thread, so an unfinished send never keeps the process alive.
        thread = Thread(::run, "psp-file-send-$id").apply {
            isDaemon = true; priority = Thread.MIN_PRIORITY
        }.also { it.start() }
    }

    fun cancel() {
        // Seen before the next chunk. It also silences fail, so a cancelled transfer sends no
        // FileCancel.
        cancelled.set(true)
    }

    internal fun run() {
        val buf = ByteArray(256 * 1024)
        var startNs = clockNs()
        var rateBps = rateNow.get()
        // bytes sent since the meter last restarted
        var metered = 0L

        for (index in startIndex until sources.size) {
            val f = sources[index]
            // Only the first file resumes part-way; later ones start at 0.
            val from = if (index == startIndex) startOffset else 0L
            if (from >= f.size) continue // a zero-byte file needs no frame
            var pos = from
            val input = try {
                f.open(from)
            } catch (e: Exception) {
                return fail("read_failed")
            }
            input.use {
                while (pos < f.size) {
                    if (cancelled.get() || !connection.isOpen) return
                    // Never asks for bytes past f.size, even if the file has grown since.
                    val want = min(buf.size.toLong(), f.size - pos).toInt()
                    val got = try {
                        input.read(buf, 0, want)
                    } catch (e: IOException) {
                        -1
                    }
                    if (got <= 0) return fail("read_failed") // the file ended early or could not be read

                    // A rate change restarts the meter: the window timed at the old rate has
                    // no business enforcing the new one.
                    val cur = rateNow.get()
                    if (cur != rateBps) {
                        rateBps = cur; startNs = clockNs(); metered = 0L
                    }
                    if (rateBps > 0) {
                        // byte k may not leave before k/rate seconds have passed; whole seconds
                        // and the rest are counted apart, so a long transfer cannot overflow
                        val allowedNs = metered / rateBps * 1_000_000_000L + metered % rateBps * 1_000_000_000L / rateBps
                        // Rate 1_000_000 with 262_144 bytes metered allows 262 ms. After 100 ms it
                        // sleeps 162 ms before sending the next chunk.
                        val behindMs = (allowedNs - (clockNs() - startNs)) / 1_000_000
                        if (behindMs > 0) sleepMs(behindMs)
                    }

                    // A failed send ends the run without fail, so no FileCancel goes out.
                    if (!connection.sendFileData(index, buf, 0, got)) return // link dropping
                    pos += got
                    metered += got
                    sent.addAndGet(got.toLong())
                }
            }
        }
    }

    private fun fail(reason: String) {
        // getAndSet makes fail run at most once, and not at all after cancel.
        if (cancelled.getAndSet(true)) return
        connection.send(FileCancel(id, reason))
        onFailed(reason)
    }
}

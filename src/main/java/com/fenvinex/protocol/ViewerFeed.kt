package com.fenvinex.protocol

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Per-viewer transmit stage. Owns its own thread that pulls queued config
 * packets and encoded frames and sends them over this viewer's connection.
 */
internal class ViewerFeed(
    private val connection: PspConnection,
    private val streamId: Int,
    private val onLagging: () -> Unit,
    private val maxQueue: Int = MAX_QUEUE,
) {
    private class Config(val data: ByteArray)

    private val queue = LinkedBlockingDeque<Any>()
    private val lock = Any()
    /**
     * Starts true, so the first frame sent is always a keyframe.
     */
    private var needKeyframe = true
    private @Volatile var closed = false
    private val thread = Thread(::run, "psp-view-${connection.label}").apply { isDaemon = true }
    @Volatile var framesSent: Long = 0
        private set
    @Volatile var framesSkipped: Long = 0
        private set

    fun start() = apply { thread.start() }

    /**
     * Queue the codec config packet, replacing everything pending. Frames are
     * then dropped until the next keyframe arrives.
     */
    fun offerConfig(config: ByteArray) {
        synchronized(lock) {
            // This can also drop a pending STOP; the sender then exits through the `closed` check
            // within one poll timeout.
            queue.clear()
            needKeyframe = true
            queue.offer(Config(config))
        }
    }

    fun offerFrame(frame: EncodedFrame) {
        var laggedOut = false
        synchronized(lock) {
            if (needKeyframe && !frame.keyframe) {
                framesSkipped++
                return
            }
            // Only frames count toward the limit; a queued Config is kept and still gets sent.
            val pending = queue.count { it is EncodedFrame }
            if (pending >= maxQueue) {
                // Viewer is falling behind: drop the queued frames and wait
                // for the next keyframe.
                framesSkipped += pending
                queue.removeIf { it is EncodedFrame }
                // With maxQueue 10 and 10 frames pending, a non-keyframe adds 11 to framesSkipped
                // and is dropped. A keyframe is queued instead as a fresh start.
                if (!frame.keyframe) {
                    needKeyframe = true
                    framesSkipped++
                    laggedOut = true
                }
            }
            if (!laggedOut) {
                if (frame.keyframe) needKeyframe = false
                queue.offer(frame)
            }
        }
        // Runs after the lock is released, so the callback never executes while holding it.
        if (laggedOut) onLagging()
    }

    fun resync() = synchronized(lock) {
        queue.removeIf { it is EncodedFrame }
        needKeyframe = true
    }

    fun close() {
        closed = true
        // Wake the sender thread.
        queue.offer(STOP)
    }

    private fun run() {
        try {
            while (!closed && connection.isOpen) {
                // Bounded wait so the loop re-checks `closed` and the connection state.
                val item = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                if (item === STOP) break
                when (item) {
                    is Config -> connection.sendVideoConfig(streamId, item.data)
                    is EncodedFrame -> if (connection.sendVideoFrame(streamId, item.ptsUs, item.keyframe, item.data)) {
                        // Counts only frames the connection reports as sent.
                        framesSent++
                    }
                }
            }
        } catch (e: InterruptedException) {
        }
    }

    companion object {
        const val MAX_QUEUE = 10
        private val STOP = Any()
    }
}

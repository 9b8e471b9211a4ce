package com.fenvinex.protocol

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A single PSP connection: one blocking reader thread dispatching inbound frames,
 * one writer thread draining a frame queue so [send] never blocks on the network.
 *
 * Inbound media frames (video and audio) arrive with the 8-byte big-endian
 * timestamp already split off; other frames arrive as their decoded or raw payload.
 */
class PspConnection(
    private val socket: Socket,
    private val listener: ConnectionListener,
    val label: String,
) : Closeable {

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 64 * 1024))
    private val output = BufferedOutputStream(socket.getOutputStream(), 64 * 1024)
    private val writeLock = Any()
    /**
     * Shared by every writer path and only touched under writeLock.
     */
    private val header = ByteArray(Framing.HEADER_SIZE)
    private val pts = ByteArray(8)

    /** Reused staging buffer for [sendVideoFrame]'s ByteBuffer path.
     *  Grown on demand, never shrunk; only touched under [writeLock]. */
    private var copyBuffer = ByteArray(256 * 1024)

    private val outbox = LinkedBlockingQueue<Any>()
    private val closed = AtomicBoolean(false)

    /** Fingerprint of the peer, as reported by [PspTls]. */
    val peerFingerprint: String? = PspTls.peerFingerprint(socket)

    /** While set, any inbound frame other than a control frame is a protocol error. */
    @Volatile
    var controlOnly = false

    /** Caller-owned slot. */
    @Volatile
    var tag: Any? = null

    /** Microseconds the most recent timed frame spent writing into the socket (write+flush time). */
    @Volatile
    var lastWriteMicros = 0L
        private set

    /** Peak write time since the last [takePeakWriteMicros]. */
    private val peakWrite = AtomicLong(0)

    /**
     * Reads and resets in one atomic step, so a peak recorded at the same moment is not lost.
     */
    fun takePeakWriteMicros() = peakWrite.getAndSet(0)

    val remoteAddress: String get() = socket.inetAddress?.hostAddress ?: "?"
    val isOpen: Boolean get() = !closed.get()

    private val reader = Thread({ readLoop() }, "psp-reader-$label")

    private class Pending(val type: Int, val flags: Int, val streamId: Int, val payload: ByteArray)

    init {
        socket.tcpNoDelay = true     // control messages must not wait in Nagle's buffer
        socket.keepAlive = true
    }

    private val writer = Thread({ writeLoop() }, "psp-writer-$label")

    /** Start both threads. */
    fun start() {
        reader.isDaemon = true
        writer.isDaemon = true
        reader.start()
        writer.start()
    }

    private companion object {
        /**
         * Sentinel matched by identity in writeLoop; frames queued after it are never written.
         */
        val CLOSE = Any()
    }

    /** Close after the writer has flushed everything queued before now. */
    fun closeAfterPending() {
        outbox.offer(CLOSE)
    }

    /** Enqueue a control message; false if the connection is closed. Oversized payloads are refused. */
    fun send(message: ControlMessage): Boolean {
        val payload = ControlCodec.encode(message)
        // Returns false both for an oversized payload and for a closed connection.
        if (payload.size > Framing.MAX_CONTROL_PAYLOAD) return false
        return writeFrame(FrameType.CONTROL, 0, 0, payload)
    }

    fun sendInput(event: InputEvent): Boolean =
        writeFrame(FrameType.INPUT, 0, 0, InputEventCodec.encode(event))

    fun sendVideoConfig(streamId: Int, config: ByteArray): Boolean =
        writeFrame(FrameType.VIDEO_CONFIG, 0, streamId, config)

    fun sendAudioConfig(streamId: Int, config: ByteArray): Boolean =
        writeFrame(FrameType.AUDIO_CONFIG, 0, streamId, config)

    fun sendVideoFrame(streamId: Int, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int = 0, length: Int = data.size): Boolean =
        writeTimed(FrameType.VIDEO_FRAME, if (keyframe) FrameFlags.KEYFRAME else 0, streamId, ptsUs, data, offset, length)

    /** Copies the buffer's remaining bytes into [copyBuffer] and sends them as a video frame. */
    fun sendVideoFrame(streamId: Int, ptsUs: Long, keyframe: Boolean, buffer: ByteBuffer): Boolean {
        val size = buffer.remaining()
        return synchronized(writeLock) {
            // Grows to 1.5x the needed size, e.g. 300000 bytes needs a 450000-byte buffer.
            // writeTimed re-enters writeLock and finishes writing before copyBuffer can be reused.
            if (copyBuffer.size < size) copyBuffer = ByteArray(size + size / 2)
            buffer.get(copyBuffer, 0, size)
            writeTimed(FrameType.VIDEO_FRAME, if (keyframe) FrameFlags.KEYFRAME else 0, streamId, ptsUs, copyBuffer, 0, size)
        }
    }

    fun sendAudioFrame(streamId: Int, ptsUs: Long, data: ByteArray, offset: Int = 0, length: Int = data.size): Boolean =
        writeTimed(FrameType.AUDIO_FRAME, 0, streamId, ptsUs, data, offset, length)

    fun sendFileData(streamId: Int, data: ByteArray, offset: Int = 0, length: Int = data.size): Boolean {
        // File data is written directly under the lock rather than through the outbox.
        require(length in 0..Framing.MAX_FILE_DATA) { "file piece too large: $length" }
        // An oversized piece throws even on a closed connection, since the size check runs first.
        // File data skips the outbox, so it may go out before frames still queued there.
        if (closed.get()) return false
        return try {
            synchronized(writeLock) {
                Framing.encodeHeader(FrameType.FILE_DATA, 0, streamId, length, header)
                output.write(header)
                output.write(data, offset, length)
                output.flush()
            }
            true
        } catch (e: IOException) {
            fail(e)
            false
        }
    }

    private fun writeFrame(type: Int, flags: Int, streamId: Int, payload: ByteArray): Boolean {
        if (closed.get()) return false
        // The queue is unbounded, so offer never fails and false means only that the connection is
        // closed.
        return outbox.offer(Pending(type, flags, streamId, payload))
    }

    private fun writeLoop() {
        try {
            while (!closed.get()) {
                val next = outbox.take()
                if (next === CLOSE) { shutdown(null); return }
                val p = next as Pending
                synchronized(writeLock) {
                    Framing.encodeHeader(p.type, p.flags, p.streamId, p.payload.size, header)
                    // One write per frame.
                    val frame = ByteArray(header.size + p.payload.size)
                    header.copyInto(frame)
                    p.payload.copyInto(frame, header.size)
                    output.write(frame)
                    output.flush()
                }
            }
        } catch (e: IOException) {
            fail(e)
        } catch (e: InterruptedException) {
        }
    }

    private fun writeTimed(
        type: Int,
        flags: Int,
        streamId: Int,
        ptsUs: Long,
        data: ByteArray,
        offset: Int,
        length: Int,
    ): Boolean {
        // Written on the caller's thread, not queued, so this blocks until flushed and may
        // overtake queued control frames.
        if (closed.get()) return false
        return try {
            synchronized(writeLock) {
                val start = System.nanoTime()
                Framing.encodeHeader(type, flags, streamId, 8 + length, header)
                // 8-byte big-endian timestamp precedes the media payload.
                for (i in 0 until 8) {
                    // Most significant byte first; ptsUs 0x0102 gives six zero bytes, then 01, 02.
                    pts[i] = (ptsUs ushr (56 - 8 * i)).toByte()
                }
                output.write(header)
                output.write(pts)
                output.write(data, offset, length)
                output.flush()
                // Measured while holding the writer lock.
                lastWriteMicros = (System.nanoTime() - start) / 1000
                // lastWriteMicros is nanoseconds / 1000, e.g. 1500000 ns gives 1500.
                peakWrite.accumulateAndGet(lastWriteMicros) { a, b -> maxOf(a, b) }
            }
            true
        } catch (e: IOException) {
            fail(e)
            false
        }
    }

    private fun readLoop() {
        try {
            while (!closed.get()) {
                // A null header ends the loop and shuts down with no error.
                val h = Framing.readHeader(input) ?: break
                // Checked before the payload is read, so the payload of a frame sent before
                // approval is never read.
                if (controlOnly && h.type != FrameType.CONTROL) {
                    throw ProtocolException("frame type ${h.type} before approval")
                }
                when (h.type) {
                    FrameType.VIDEO_FRAME, FrameType.AUDIO_FRAME -> {
                        // Rejected before reading, so the timestamp loop never indexes past a
                        // short payload.
                        if (h.length < 8) throw ProtocolException("media frame without timestamp")
                        val data = Framing.readPayload(input, h)
                        var pts = 0L
                        for (i in 0 until 8) {
                            // Masking with 0xFF stops a negative byte from sign-extending into the
                            // upper bits.
                            pts = (pts shl 8) or (data[i].toLong() and 0xFF)
                        }
                        if (h.type == FrameType.VIDEO_FRAME) {
                            listener.onVideoFrame(
                                this, h.streamId, pts,
                                (h.flags and FrameFlags.KEYFRAME) != 0,
                                data, 8, data.size - 8,
                            )
                        } else {
                            listener.onAudioFrame(this, h.streamId, pts, data, 8, data.size - 8)
                        }
                    }
                    // A message that decodes to null is dropped without reaching the listener.
                    FrameType.CONTROL -> Framing.readPayload(input, h).let { ControlCodec.decode(it) }?.let { listener.onControl(this, it) }
                    FrameType.INPUT -> listener.onInput(this, InputEventCodec.decode(Framing.readPayload(input, h)))
                    FrameType.VIDEO_CONFIG -> listener.onVideoConfig(this, h.streamId, Framing.readPayload(input, h))
                    FrameType.AUDIO_CONFIG -> listener.onAudioConfig(this, h.streamId, Framing.readPayload(input, h))
                    FrameType.FILE_DATA -> {
                        val data = Framing.readPayload(input, h)
                        listener.onFileData(this, h.streamId, data, 0, data.size)
                    }
                    else -> Framing.skipPayload(input, h) // forward-compatible: unknown types are skipped
                }
            }
        } catch (e: Throwable) {
            // Once closed, a failure comes from the socket closing under a blocked read, so it is
            // not reported.
            if (!closed.get()) fail(e)
            return
        }
        shutdown(null)
    }

    private fun fail(e: Throwable) = shutdown(e)

    private fun shutdown(error: Throwable?) {
        // The compare-and-set means only the first caller closes the socket and notifies the
        // listener.
        if (!closed.compareAndSet(false, true)) return
        try { socket.close() } catch (e: IOException) {}
        // Wakes the writer if it is blocked in take.
        outbox.offer(CLOSE)
        listener.onClosed(this, error)
    }

    override fun close() = shutdown(null)
}

/*
 * Loopback doubles shared by the protocol and app tests. TestBoard runs a real PspServer with a
 * fresh TLS identity on an ephemeral loopback port, in front of a BoardHost whose delegate, screen
 * source, input injector and file hub are fakes. The fakes approve everything and record what they
 * see into blocking queues. Tests connect a phone to `port` and read those queues with next or
 * await, which wait up to 10 s each, so assertions follow arrival order. hex turns media bytes
 * into strings for comparison.
 */
package com.fenvinex.protocol

import java.io.File
import java.net.InetAddress
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A board on loopback: a [BoardHost] behind a [PspServer] on port 0, with recording fakes. */
class TestBoard(root: File, pin: String? = null, tiles: Int = 4) : AutoCloseable {
    val identity = TlsIdentity.generate("Room 12")
    val delegate = FakeDelegate(pin)
    val screen = FakeScreen()
    val injector = FakeInjector()
    val hub = FakeHub(FileInbox(root, freeBytes = { -1 }))
    /**
     * The hub is set after construction.
     */
    val host = BoardHost("board-1", "Room 12", delegate, maxTiles = tiles, screenSource = screen, injector = injector)
        .also { it.fileHub = hub }
    private val server = PspServer(identity, host, 0, InetAddress.getLoopbackAddress())
    /**
     * Port 0 asks the system for a free port; start returns the one actually bound.
     */
    val port = server.start()

    override fun close() {
        // The server closes before the host closes its sessions.
        server.close()
        host.closeAll()
    }
}

/** Approves every question and every control request; records what the board hands it. */
class FakeDelegate(private val pin: String?) : BoardHostDelegate {
    val events = LinkedBlockingQueue<Any>()
    /**
     * Filled by onTrusted and read by isTrusted; a concurrent set, since the board side writes it
     * while the test reads.
     */
    val trusted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun isTrusted(deviceId: String) = deviceId in trusted
    override fun requestApproval(session: CastSession, decide: (Boolean) -> Unit) {
        events += "approve? ${session.deviceName}"
        // Decides synchronously, inside the call.
        decide(true)
    }
    override fun requestControl(session: CastSession, decide: (Boolean) -> Unit) {
        events += "control? ${session.deviceName}"
        decide(true)
    }
    override fun pinRequired() = pin != null
    /**
     * The parameter shadows the field; with no PIN configured, no entered string can match null.
     */
    override fun checkPin(session: CastSession, pin: String) = pin == this.pin
    override fun onTrusted(hello: Hello) {
        trusted += hello.deviceId
        events += hello
    }
    override fun onVideoConfig(session: CastSession, config: ByteArray) {
        events += Media("config", bytes = config.hex())
    }
    override fun onVideoFrame(session: CastSession, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        events += Media("frame", ptsUs, keyframe, data.hex(offset, length))
    }
}

/** Hands the test the sink the board gives it, so the test plays the encoder. */
class FakeScreen : ScreenSource {
    override val needsPrompt = false
    /**
     * Each start hands the test its params and sink, so the test can push config and frames the
     * way an encoder would.
     */
    val started = LinkedBlockingQueue<Pair<CaptureParams, EncodedSink>>()
    override fun start(params: CaptureParams, sink: EncodedSink) { started += params to sink }
    override fun stop() {}
    override fun requestKeyframe() {}
}

class FakeInjector : InputInjector {
    val events = LinkedBlockingQueue<Any>()
    override val available = true
    override fun inject(event: InputEvent) { events += event }
    override fun reset() { events += "reset" }
}

class FakeHub(private val inbox: FileInbox) : FileHub {
    /** Files the board offers, by transfer id. */
    val offers = ConcurrentHashMap<String, List<FileSource>>()
    val received = LinkedBlockingQueue<List<File>>()
    val receiving = LinkedBlockingQueue<Long>()
    val sent = LinkedBlockingQueue<String>()

    override fun inbox() = inbox
    /**
     * Returns null for an id that nothing has offered.
     */
    override fun outgoing(deviceId: String, id: String) = offers[id]
    override fun onSent(deviceId: String, id: String, ok: Boolean, reason: String?) { sent += "$id $ok" }
    override fun onReceiving(deviceName: String, received: Long, total: Long) { receiving += received }
    override fun onReceived(deviceName: String, deviceId: String, folder: File, files: List<File>) { received += files }
}

/** The phone's side of a [SenderClient]: every callback the tests look at, in arrival order. */
class RecordingPhone : SenderListener {
    val events = LinkedBlockingQueue<Any>()
    override fun onWelcome(welcome: Welcome) { events += welcome }
    override fun onAuth(auth: Auth) { events += auth }
    override fun onStreamConfig(config: StreamConfig) { events += config }
    override fun onLayout(layout: Layout) { events += layout }
    override fun onViewConfig(config: ViewConfig) { events += config }
    override fun onControlStatus(status: ControlStatus) { events += status }
    override fun onFilesReady(ready: FilesReady) { events += ready }
    override fun onError(error: ErrorMessage) { events += error }
    override fun onVideoConfig(config: ByteArray) { events += Media("config", bytes = config.hex()) }
    override fun onVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        events += Media("frame", ptsUs, keyframe, data.hex(offset, length))
    }
}

/** A video config or frame as one side saw it. */
data class Media(val what: String, val ptsUs: Long = 0, val keyframe: Boolean = false, val bytes: String)

/**
 * Copies the range, then writes two lowercase hex digits per byte: bytes 0x67, 1, 2 give "670102".
 */
fun ByteArray.hex(offset: Int = 0, length: Int = size) =
    copyOfRange(offset, offset + length).joinToString("") { "%02x".format(it) }

/**
 * Only the id varies; the screen size is fixed at 1080×2400.
 */
fun phoneHello(id: String, files: Boolean? = null) =
    Hello(1, 1, id, "Phone $id", "android", "1.0", screenW = 1080, screenH = 2400, files = files)

/** The next recorded event, which must be a [T]; waits at most 10 s. */
inline fun <reified T> BlockingQueue<Any>.next(): T {
    // Waits up to 10 s and fails naming the expected type if nothing arrives.
    val event = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName} within 10 s")
    // A wrong event is still taken off the queue and fails the test.
    return event as? T ?: throw AssertionError("expected ${T::class.simpleName}, got $event")
}

/**
 * Like next, but for any queue and without a type check.
 */
fun <T> BlockingQueue<T>.await(): T = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing within 10 s")

// Stands in for the board program: the big-screen classroom board program, which is not in this
// repo. It only joins the project's own board side (BoardHost, PspServer, DiscoveryResponder) and
// prints what happens, so the phone app has a real board on this machine.
package com.fenvinex.stubs.board

import com.fenvinex.protocol.BoardAnnouncement
import com.fenvinex.protocol.BoardHost
import com.fenvinex.protocol.BoardHostDelegate
import com.fenvinex.protocol.CaptureParams
import com.fenvinex.protocol.CastCode
import com.fenvinex.protocol.CastSession
import com.fenvinex.protocol.DiscoveryResponder
import com.fenvinex.protocol.EncodedSink
import com.fenvinex.protocol.FileHub
import com.fenvinex.protocol.FileInbox
import com.fenvinex.protocol.FileRules
import com.fenvinex.protocol.FileSource
import com.fenvinex.protocol.FilesReady
import com.fenvinex.protocol.Fingerprint
import com.fenvinex.protocol.H264Sps
import com.fenvinex.protocol.Hello
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.InputInjector
import com.fenvinex.protocol.LocalFileSource
import com.fenvinex.protocol.Protocol
import com.fenvinex.protocol.PspServer
import com.fenvinex.protocol.Rect
import com.fenvinex.protocol.ScreenSource
import com.fenvinex.protocol.Subnet
import com.fenvinex.protocol.TlsIdentity
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

private const val USAGE = "usage: stubs/board/run [--name N] [--port P] [--pin 1234] [--deny] [--offer DIR] [--tiles N]"

/** Every event is one printed line. */
private fun say(line: String) = println(line)

fun main(args: Array<String>) {
    var name = "Stand-in board"
    var port = Protocol.PORT_CONTROL
    var pin: String? = null
    var deny = false
    var offerDir: File? = null
    var tiles = 4 // cast tiles this board has; BoardHost's default
    val arg = args.iterator()
    try {
        while (arg.hasNext()) when (arg.next()) {
            "--name" -> name = arg.next()
            "--port" -> port = arg.next().toInt()
            "--pin" -> pin = arg.next()
            "--deny" -> deny = true
            "--offer" -> offerDir = File(arg.next())
            "--tiles" -> tiles = arg.next().toInt().also { require(it in 1..4) }
            else -> throw IllegalArgumentException()
        }
    } catch (_: Exception) {
        System.err.println(USAGE)
        exitProcess(2)
    }

    // The identity lives in a file, so the fingerprint phones pinned stays the same next run.
    val home = File(System.getProperty("user.home"), ".fenvinex-board")
    val idFile = File(home, "identity")
    val identity = if (idFile.isFile) TlsIdentity.fromBytes(idFile.readBytes())
    else TlsIdentity.generate(name).also { home.mkdirs(); idFile.writeBytes(it.toBytes()) }
    val boardId = identity.fingerprint.take(16)

    // The code a phone keys in: this machine's private IPv4 address, when it has one.
    val lan = Subnet.local().map { it.address }.filterIsInstance<Inet4Address>()
        .map { it.hostAddress }.firstOrNull { CastCode.encode(it) != null }
    val code = lan?.let(CastCode::encode)

    val hub = FolderHub(File(home, "inbox"), offerDir)
    val delegate = PrintingDelegate(pin, deny)
    val host = BoardHost(boardId, name, delegate, maxTiles = tiles, screenSource = PatternSource(), injector = PrintingInjector)
    host.fileHub = hub
    val loopback = InetAddress.getLoopbackAddress()
    val server = PspServer(identity, host, port, loopback)
    val bound = server.start()
    val discovery = DiscoveryResponder({
        BoardAnnouncement(boardId, host.boardName, port = bound, code = code,
            freeTiles = tiles - host.activeCasts.size, pin = pin != null)
    }).start()
    Runtime.getRuntime().addShutdownHook(Thread {
        host.closeAll()
        server.close()
        discovery.close()
    })

    say("stand-in for the board program: \"$name\" (id $boardId), $tiles cast tiles")
    say("fingerprint: ${identity.fingerprint} (${Fingerprint.short(identity.fingerprint)})")
    say("cast code: ${code?.let { "${CastCode.group(it)} for $lan" } ?: "none (no private IPv4 address)"}")
    say("listening on ${loopback.hostAddress}:$bound, discovery on UDP ${discovery.localPort}; " +
        "identity and inbox in $home" + (offerDir?.let { "; offering files in $it" } ?: ""))

    // Once a second: offer the folder's files to each trusted phone that takes files, and show
    // the frame counts that changed.
    val offered = HashSet<Int>()
    while (true) {
        if (offerDir != null) for (session in host.fileTargets) {
            if (!offered.add(session.id)) continue
            val ready = hub.offer(session.hello!!.deviceId, name) ?: continue
            if (host.offerFiles(session.id, ready)) {
                say("files offered to ${session.deviceName}: ${ready.count} files, ${ready.total} bytes")
            }
        }
        delegate.showFrameCounts()
        Thread.sleep(1000)
    }
}

/** The board's operator: prints every event and answers as the options say. */
private class PrintingDelegate(private val pin: String?, private val deny: Boolean) : BoardHostDelegate {
    /** Devices trusted during this run. */
    private val trusted = ConcurrentHashMap.newKeySet<String>()
    /** Devices whose Hello was printed and not yet settled; the host asks isRefused again before approval. */
    private val greeted = ConcurrentHashMap.newKeySet<String>()

    private class Counts { @Volatile var video = 0; @Volatile var audio = 0; var shown = "" }
    private val counts = ConcurrentHashMap<CastSession, Counts>()

    // The host asks this first for every Hello; the delegate has no hook of its own for it.
    override fun isRefused(deviceId: String): Boolean {
        if (greeted.add(deviceId)) say("hello: device $deviceId")
        return false
    }

    override fun isTrusted(deviceId: String): Boolean =
        trusted.contains(deviceId).also { if (it) greeted.remove(deviceId) }

    override fun requestApproval(session: CastSession, decide: (Boolean) -> Unit) {
        say("approval asked: ${describe(session)}" + if (deny) " -> denied" else " -> approved")
        session.hello?.deviceId?.let(greeted::remove)
        decide(!deny)
    }

    override fun onTrusted(hello: Hello) {
        trusted += hello.deviceId
        say("trusted: ${hello.name} (${hello.deviceId})")
    }

    override fun pinRequired(): Boolean = pin != null

    override fun checkPin(session: CastSession, pin: String): Boolean =
        (pin == this.pin).also { say("pin from ${session.deviceName}: ${if (it) "right" else "wrong"}") }

    override fun requestControl(session: CastSession, decide: (Boolean) -> Unit) {
        say("control asked: ${session.deviceName} -> granted")
        decide(true)
    }

    override fun onControlAllowed(session: CastSession) = say("control allowed: ${session.deviceName}")

    override fun onCastStarted(session: CastSession) = say("cast started: ${session.deviceName} ${stream(session)}")

    override fun onCastStopped(session: CastSession) = say("cast stopped: ${session.deviceName} ${stream(session)}")

    override fun onLayoutChanged(tiles: Map<Int, Rect>, maximized: Int?) =
        say("layout: ${tiles.entries.joinToString { (t, r) -> "tile $t ${r.w}x${r.h}+${r.x}+${r.y}" }.ifEmpty { "no tiles" }}" +
            (maximized?.let { ", tile $it maximized" } ?: ""))

    override fun onVideoConfig(session: CastSession, config: ByteArray) =
        say("video config: ${session.deviceName}, ${config.size} bytes")

    override fun onVideoFrame(session: CastSession, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        counts.getOrPut(session, ::Counts).video++
    }

    override fun onAudioConfig(session: CastSession, config: ByteArray) =
        say("audio config: ${session.deviceName}, ${config.size} bytes")

    override fun onAudioFrame(session: CastSession, ptsUs: Long, data: ByteArray, offset: Int, length: Int) {
        counts.getOrPut(session, ::Counts).audio++
    }

    override fun onAudioFocusChanged(session: CastSession?) = say("audio focus: ${session?.deviceName ?: "nobody"}")

    override fun onAudioVolume(session: CastSession) = say("volume: ${session.deviceName} ${session.audioVolume}")

    override fun onViewersChanged(viewers: List<CastSession>, controller: CastSession?) =
        say("viewers: ${viewers.joinToString { it.deviceName }.ifEmpty { "none" }}; control: ${controller?.deviceName ?: "nobody"}")

    override fun onSessionClosed(session: CastSession) {
        session.hello?.deviceId?.let(greeted::remove)
        counts.remove(session)
        say("session closed: ${session.deviceName}")
    }

    /** Prints the frame counts that changed since the last call. */
    fun showFrameCounts() {
        for ((session, c) in counts) {
            val line = "video ${c.video}, audio ${c.audio}"
            if (line == c.shown) continue
            c.shown = line
            say("frames: ${session.deviceName}: $line")
        }
    }

    private fun describe(session: CastSession): String {
        val hello = session.hello
        return "${session.deviceName} (${hello?.platform}, ${hello?.deviceId}, " +
            "certificate ${hello?.peerFingerprint?.let(Fingerprint::short)})"
    }

    private fun stream(session: CastSession): String =
        session.streamConfig?.let { "tile ${it.tile}, ${it.codec} ${it.targetW}x${it.targetH}" } ?: ""
}

/** The board's input: printed, not injected. */
private object PrintingInjector : InputInjector {
    override val available: Boolean = true
    override fun inject(event: InputEvent) = say("input: $event")
    override fun reset() = say("input: reset")
}

/** Received files land in [inboxDir]; with an [offerDir], its files are offered to phones. */
private class FolderHub(inboxDir: File, private val offerDir: File?) : FileHub {
    private val inbox = FileInbox(inboxDir)
    /** Offer id to the device it went to and its files. */
    private val offers = ConcurrentHashMap<String, Pair<String, List<FileSource>>>()

    override fun inbox(): FileInbox = inbox

    override fun outgoing(deviceId: String, id: String): List<FileSource>? =
        offers[id]?.takeIf { it.first == deviceId }?.second

    /** A FilesReady for the offer folder's files, or null when it has none. */
    fun offer(deviceId: String, from: String): FilesReady? {
        val files = offerDir?.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
        if (files.isEmpty()) return null
        val id = FileRules.newId()
        offers[id] = deviceId to files.map(::LocalFileSource)
        return FilesReady(id, files.size, files.sumOf { it.length() }, from)
    }

    override fun onSent(deviceId: String, id: String, ok: Boolean, reason: String?) =
        say("files sent to $deviceId: " + if (ok) "done" else "failed ($reason)")

    override fun onReceived(deviceName: String, deviceId: String, folder: File, files: List<File>) =
        say("files received from $deviceName: ${files.joinToString { it.name }} in $folder")
}

/**
 * The board's screen and encoder: a Baseline H.264 stream, grey with a white block moving
 * across it, at the asked size and rate. Keyframes are plain grey; the block is painted with
 * I_PCM macroblocks in the frames after them.
 */
private class PatternSource : ScreenSource {
    override val needsPrompt: Boolean = false
    private var timer: ScheduledExecutorService? = null
    @Volatile private var keyframe = true

    @Synchronized
    override fun start(params: CaptureParams, sink: EncodedSink) {
        stop()
        say("screen: ${params.codec} ${params.width}x${params.height} at ${params.fps} fps (an H.264 pattern)")
        val pattern = Pattern(params.width, params.height)
        keyframe = true
        var n = 0L
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "board-screen").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                if (n == 0L) sink.onVideoConfig(pattern.config())
                val key = keyframe
                keyframe = false
                sink.onVideoFrame(n * 1_000_000L / params.fps, key, pattern.frame(key))
                n++
            }, 0, 1_000_000L / params.fps, TimeUnit.MICROSECONDS)
        }
    }

    @Synchronized
    override fun stop() {
        timer?.shutdownNow()
        timer = null
    }

    override fun requestKeyframe() {
        keyframe = true
    }
}

/** Writes the SPS/PPS and frames of the pattern; sizes are even, as BoardHost makes them. */
private class Pattern(private val width: Int, private val height: Int) {
    private val mbW = (width + 15) / 16
    private val mbH = (height + 15) / 16
    private val side = minOf(8, mbW, mbH) // the block, in macroblocks
    private var frameNum = 0
    private var idrId = 0
    private var step = 0
    /** Macroblocks that are white in the last frame. */
    private var shown = emptySet<Int>()

    fun config(): ByteArray = nal(0x67) {
        u(8, 66); u(8, 0xC0); u(8, if (mbW * mbH <= 8192) 40 else 51) // Baseline, level 4.0 or 5.1
        ue(0); ue(4); ue(2); ue(1); u(1, 0) // sps id, 256 frame numbers, POC type 2, one reference
        ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1) // frames only, direct 8x8
        val right = (mbW * 16 - width) / 2
        val bottom = (mbH * 16 - height) / 2
        if (right > 0 || bottom > 0) { u(1, 1); ue(0); ue(right); ue(0); ue(bottom) } else u(1, 0)
        u(1, 0) // no VUI
    } + nal(0x68) {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0) // CAVLC, one slice group
        se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0) // QP 26, deblocking control present
    }

    fun frame(key: Boolean): ByteArray {
        val cols = mbW - side + 1
        val x = step % cols
        val y = (step / cols * side) % (mbH - side + 1)
        step++
        val block = (0 until side * side).map { (y + it / side) * mbW + x + it % side }.toSet()
        if (key) {
            frameNum = 0
            idrId = (idrId + 1) % 2
            shown = emptySet()
            return nal(0x65) {
                ue(0); ue(7); ue(0); u(8, 0); ue(idrId) // first mb, I slice, pps, frame_num, idr id
                u(1, 0); u(1, 0); se(0); ue(1) // no marking changes, QP delta 0, no deblocking
                // Each macroblock: I_16x16 DC prediction, chroma DC, no QP change, no coefficients.
                repeat(mbW * mbH) { ue(3); ue(0); se(0); u(1, 1) }
            }
        }
        frameNum = (frameNum + 1) % 256
        val paint = ((block - shown) + (shown - block)).sorted()
        shown = block
        return nal(0x41) {
            ue(0); ue(5); ue(0); u(8, frameNum) // first mb, P slice, pps, frame_num
            u(1, 0); u(1, 0); u(1, 0); se(0); ue(1) // no overrides or marking, QP delta 0, no deblocking
            var last = -1
            for (mb in paint) {
                ue(mb - last - 1); ue(30); align() // skipped run, then I_PCM
                val luma = if (mb in block) 235 else 128
                repeat(256) { u(8, luma) }
                repeat(128) { u(8, 128) }
                last = mb
            }
            if (last < mbW * mbH - 1) ue(mbW * mbH - 1 - last)
        }
    }

    /** An Annex-B NAL unit: start code, header, the RBSP with emulation prevention. */
    private fun nal(header: Int, body: Bits.() -> Unit): ByteArray {
        val rbsp = Bits().apply(body).trailing()
        return byteArrayOf(0, 0, 0, 1, header.toByte()) + H264Sps.escape(rbsp)
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var acc = 0
        private var n = 0

        fun u(bits: Int, v: Int) {
            for (i in bits - 1 downTo 0) {
                acc = (acc shl 1) or ((v ushr i) and 1)
                if (++n == 8) { out.write(acc); acc = 0; n = 0 }
            }
        }

        fun ue(v: Int) {
            val len = 32 - Integer.numberOfLeadingZeros(v + 1)
            u(len - 1, 0)
            u(len, v + 1)
        }

        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)

        fun align() { while (n != 0) u(1, 0) }

        fun trailing(): ByteArray { u(1, 1); align(); return out.toByteArray() }
    }
}

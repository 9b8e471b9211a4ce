package com.fenvinex.protocol

import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The board side of the protocol. Owns the board identity, the set of connected
 * devices, the cast tiles (limited by [BoardProfile]) and the mode-2 screen share;
 * the platform UI renders the tiles and forwards touch/keys/frames.
 */
class BoardHost(
    private val boardId: String,
    @Volatile var boardName: String,
    private val delegate: BoardHostDelegate,
    decoders: List<CodecCap> = listOf(
        CodecCap("video/hevc", 3840, 2160, 60),
        CodecCap("video/avc", 3840, 2160, 60),
    ),
    private val screenW: Int = 3840,
    private val screenH: Int = 2160,
    maxTiles: Int = 4,
    /** Board-class caps; clamps what we advertise and how many cast tiles exist. */
    private val profile: BoardProfile? = null,
    /** Mode 2 (teacher shares its screen); null disables viewing entirely. */
    private val screenSource: ScreenSource? = null,
    /** Platform input sink for mode 2 control; null keeps boards view-only. */
    private val injector: InputInjector? = null,
    maxViewers: Int = MAX_VIEWERS,
    /** How long the teacher has to answer "a device wants to control the board". */
    private val controlPromptMs: Long = CONTROL_PROMPT_MS,
    /** How long a PIN prompt may stay unanswered before it is declined. */
    private val pinTimeoutMs: Long = PIN_TIMEOUT_MS,
    /** Handshake deadline: a connection that sends no Hello inside this
     *  window is closed so pre-auth sockets can't pile up. */
    private val helloTimeoutMs: Long = HELLO_TIMEOUT_MS,
    /** Global cap on undecided connections. */
    private val maxWaiting: Int = MAX_WAITING,
    /** Per source-address cap on undecided connections. */
    private val maxWaitingPerAddress: Int = MAX_WAITING_PER_ADDRESS,
    /** Global cap on the queue of approval questions waiting for the teacher. */
    private val maxQuestions: Int = MAX_QUESTIONS,
    /** How many questions one source address may have in the queue. */
    private val maxQuestionsPerAddress: Int = MAX_QUESTIONS_PER_ADDRESS,
) : ConnectionListener {

    private val decoders = profile?.effectiveDecoders(decoders) ?: decoders
    /** Concurrent viewers the board admits, clamped to 1..[MAX_VIEWERS]. */
    @Volatile
    var maxViewers: Int = maxViewers.coerceIn(1, MAX_VIEWERS)
        set(value) { field = value.coerceIn(1, MAX_VIEWERS) }

    /**
     * "Follow my voice": hands audio focus to whoever just took a cast tile.
     * Default off.
     */
    @Volatile
    var soundToNewest: Boolean = false

    /** Whether viewers may control the board; turning it off revokes the current
     *  controller and cancels a pending request. */
    @Volatile
    var allowControl: Boolean = true
        set(value) {
            // The field is written before revoking, so any grant decided after this point sees
            // control disabled.
            field = value
            if (!value) {
                revokeControl()
                val pending = synchronized(lock) { pendingControl }
                // Only a request this call actually cancelled is answered. If the request was
                // settled concurrently, its own path has already replied.
                if (pending != null && cancelControlRequest(pending)) {
                    pending.connection.send(ControlStatus("unavailable"))
                }
            }
        }

    /** Max concurrent cast tiles: at most [maxTiles], the profile's decoder-instance
     *  count and [TileLayout.MAX_TILES] (a tile without a decoder paints nothing). */
    private val tileLimit = minOf(maxTiles, profile?.maxDecoderInstances ?: maxTiles, TileLayout.MAX_TILES)

    private val lock = Any()
    private val sessions = LinkedHashMap<PspConnection, CastSession>()
    /**
     * Indexed by tile number. A null slot is free, and its length never exceeds tileLimit.
     */
    private val tiles = arrayOfNulls<CastSession>(tileLimit)
    private var maximized: Int? = null
    private var nextId = 1

    /** Screen-share viewers, in connection order. */
    private val viewers = LinkedHashSet<CastSession>()
    private var controller: CastSession? = null

    /** Viewers told "another_request" while a control question was open. */
    private val waitingForQuestion = LinkedHashSet<CastSession>()

    /** Approval questions, asked one at a time. */
    private val approvalQueue = ArrayDeque<CastSession>()
    private var approvalInProgress: CastSession? = null

    /** Timer for the handshake, PIN and control-prompt deadlines. */
    private var controlTimerExecutor: ScheduledExecutorService? = null
    private var pendingControl: CastSession? = null
    private var qosTimer: ScheduledExecutorService? = null

    private var captureParams: CaptureParams? = null
    private var lastVideoConfig: ByteArray? = null
    private var lastKeyframeAskNs = 0L

    /** Connected devices that are not approved yet. */
    val waitingCount: Int get() = synchronized(lock) { sessions.values.count { !it.approved } }

    /**
     * The mode-2 encoder's output, fanned out to every viewer's feed.
     */
    private val viewSink = object : EncodedSink {
        override fun onVideoConfig(config: ByteArray) {
            val prepared = lowLatency(config)
            val targets = synchronized(lock) {
                // Kept so that a viewer joining a running stream can be sent the config without
                // restarting the source. Feeds are offered data outside the lock.
                lastVideoConfig = prepared
                viewers.mapNotNull { it.feed }
            }
            targets.forEach { it.offerConfig(prepared) }
        }
        override fun onVideoFrame(ptsUs: Long, keyframe: Boolean, data: ByteArray) {
            // Only configs and keyframes go through the SPS rewrite, and delta frames are passed
            // on unchanged. The same frame object is offered to every feed.
            val frame = EncodedFrame(ptsUs, keyframe, if (keyframe) lowLatency(data) else data)
            synchronized(lock) { viewers.mapNotNull { it.feed } }
                .forEach { it.offerFrame(frame) }
        }
        override fun onCaptureFailed(reason: String) = stopViewing(reason)

        // For AVC, rewrite the SPS so decoders do not hold frames back for reordering.
        private fun lowLatency(data: ByteArray): ByteArray =
            if (synchronized(lock) { captureParams }?.codec == "video/avc") H264Sps.noReorder(data)
            else data
    }

    val activeCasts: List<CastSession> get() = synchronized(lock) { tiles.filterNotNull() }
    val screenBusy: Boolean get() = synchronized(lock) { viewers.isNotEmpty() || activeCasts.isNotEmpty() }

    /** Take ownership of a freshly accepted socket and start serving it. */
    fun attach(socket: Socket): CastSession? {
        val address = socket.inetAddress?.hostAddress ?: "?"
        // The id is consumed only by an admitted socket. For example, with the defaults a third
        // undecided connection from one address, or a ninth overall, is closed at once.
        val id = synchronized(lock) {
            val unanswered = sessions.values.filterNot { it.approved }
            when {
                unanswered.size >= maxWaiting -> null
                unanswered.count { it.connection.remoteAddress == address } >= maxWaitingPerAddress -> null
                else -> nextId++
            }
        }
        if (id == null) {
            runCatching { socket.close() }
            return null
        }
        // Opened control-only: until the handshake approves, this peer may only
        // exchange control messages.
        val connection = PspConnection(socket, this, "board-$id").also { it.controlOnly = true }
        val session = CastSession(id, connection)
        connection.tag = session
        synchronized(lock) { sessions[connection] = session }
        connection.start()
        // If no Hello arrives within helloTimeoutMs (10s by default), the socket is closed and its
        // slot freed.
        controlTimer().schedule({
            if (session.hello == null && connection.isOpen) connection.close()
        }, helloTimeoutMs, TimeUnit.MILLISECONDS)
        return session
    }

    /** Show one cast maximized, or back to the grid with null. */
    fun maximize(tile: Int?) {
        // An index that is out of range or holds no cast falls back to the grid.
        synchronized(lock) { maximized = tile?.takeIf { tiles.getOrNull(it) != null } }
        relayout()
    }

    /** Ask a device to stop its cast and free the tile. */
    fun stopCast(tile: Int) {
        val session = synchronized(lock) { tiles.getOrNull(tile) } ?: return
        session.connection.send(Stop("closed_by_board"))
        releaseTile(session)
    }

    /** Ask a cast device for a keyframe. */
    fun requestKeyframe(tile: Int) {
        synchronized(lock) { tiles.getOrNull(tile) }?.connection?.send(KeyframeRequest)
    }

    fun sendInputToTile(tile: Int, event: InputEvent): Boolean =
        synchronized(lock) { tiles.getOrNull(tile) }
            ?.takeIf { it.controllable }
            ?.connection?.sendInput(event) == true

    /** Tear down every tile (board shutting down or changing class). */
    fun closeAll() {
        // Timers stop first, so no deadline or QoS tick fires while the sessions are torn down.
        synchronized(lock) { qosTimer.also { qosTimer = null } }?.shutdownNow()
        synchronized(lock) { controlTimerExecutor.also { controlTimerExecutor = null } }?.shutdownNow()
        stopViewing("board_stopped")
        synchronized(lock) { sessions.values.toList() }.forEach {
            it.connection.send(Bye("board_stopped"))
            // closeAfterPending lets Bye go out before the socket closes.
            it.connection.closeAfterPending()
        }
    }

    // --- ConnectionListener --------------------------------------------------

    override fun onControl(connection: PspConnection, message: ControlMessage) {
        val session = connection.tag as? CastSession ?: return
        if (session.isFileSession) {
            val files = session.fileEndpoint
            // The file endpoint handles its own messages first.
            if (files != null && files.onControl(message)) return
            when (message) {
                is Ping -> connection.send(Pong(System.currentTimeMillis(), message.ts))
                is Bye -> connection.close()
                else -> Unit // a file session never takes screen control
            }
            return
        }
        when (message) {
            is Hello -> onHello(session, message)
            is PinEntry -> onPin(session, message)
            is ScreenSize -> onScreenSize(session, message)
            is AudioVolume -> onAudioVolume(session, message)
            is CastStart -> onCastStart(session, message)
            is ViewStart -> onViewStart(session, message)
            is ControlRequest -> onControlRequest(session)
            is ControlRelease -> {
                // A release withdraws a pending request, or else gives up control.
                if (cancelControlRequest(session)) {
                    session.connection.send(ControlStatus("view_only"))
                } else {
                    releaseControl(session, reason = null)
                }
            }
            is KeyframeRequest -> if (session.viewing) {
                // The viewer lost a frame: drop the backlog and ask for the next
                // IDR rather than stream a reference chain it cannot apply.
                session.feed?.resync()
                // Rate-limited to once per 250ms, so several viewers losing the same frame cause
                // one request.
                askKeyframe()
            }
            is Stop -> {
                // Each release is a no-op for a device that holds no tile or is not viewing.
                releaseTile(session)
                stopView(session, reason = null)
            }
            is Ping -> connection.send(Pong(System.currentTimeMillis(), message.ts))
            is Bye -> connection.close()
            else -> Unit // board->device-only messages heard from a cast: ignore
        }
    }

    override fun onInput(connection: PspConnection, event: InputEvent) {
        val session = connection.tag as? CastSession ?: return
        val sink = injector ?: return
        // Only the one device that is controlling the shared screen may move it;
        // every other viewer's input is discarded at the network boundary.
        if (synchronized(lock) { controller } !== session) return
        try { sink.inject(event) } catch (_: Exception) {
            // A failed injection must not drop the link.
        }
    }

    override fun onVideoConfig(connection: PspConnection, streamId: Int, config: ByteArray) {
        val session = connection.tag as? CastSession ?: return
        // Media from a session without a tile is dropped.
        if (session.tile >= 0) {
            delegate.onVideoConfig(session, config)
        }
    }

    override fun onVideoFrame(connection: PspConnection, streamId: Int, ptsUs: Long, keyframe: Boolean, data: ByteArray, offset: Int, length: Int) {
        val session = connection.tag as? CastSession ?: return
        session.meter?.onFrame(System.nanoTime())
        if (session.tile >= 0) delegate.onVideoFrame(session, ptsUs, keyframe, data, offset, length)
    }

    override fun onAudioConfig(connection: PspConnection, streamId: Int, config: ByteArray) {
        val session = connection.tag as? CastSession ?: return
        if (session.audioFocus) delegate.onAudioConfig(session, config)
    }

    override fun onAudioFrame(connection: PspConnection, streamId: Int, ptsUs: Long, data: ByteArray, offset: Int, length: Int) {
        val session = connection.tag as? CastSession ?: return
        if (session.audioFocus) delegate.onAudioFrame(session, ptsUs, data, offset, length)
    }

    override fun onFileData(connection: PspConnection, streamId: Int, data: ByteArray, offset: Int, length: Int) {
        val session = connection.tag as? CastSession ?: return
        val files = session.fileEndpoint
            ?: throw ProtocolException("file data outside a file session")
        files.onFileData(streamId, data, offset, length)
    }

    override fun onClosed(connection: PspConnection, error: Throwable?) {
        val session = connection.tag as? CastSession ?: return
        session.fileEndpoint?.onClosed()
        var nextQuestion: CastSession? = null
        synchronized(lock) {
            sessions.remove(connection)
            // Neither a question that never started nor the one interrupted
            // mid-dialog may hold the board's queue forever.
            approvalQueue.remove(session)
            // Promote the next question under the same lock that removed this session, so a
            // concurrent queueApproval cannot also claim the empty slot.
            if (approvalInProgress === session) {
                approvalInProgress = approvalQueue.removeFirstOrNull()
                // nextQuestion is asked outside the lock because askApproval calls into the
                // delegate.
                nextQuestion = approvalInProgress
            }
        }
        releaseTile(session)
        // A device may both cast and view, so both are released.
        stopView(session, reason = null)
        delegate.onSessionClosed(session)
        nextQuestion?.let { askApproval(it) }
    }

    // --- handshake -------------------------------------------------------------

    private fun onHello(session: CastSession, claimed: Hello) {
        // Only the first Hello counts; a second one must not steer an
        // established session.
        if (session.hello != null) return
        // The certificate fingerprint is taken from the connection when it has one,
        // not from what the client wrote in the message.
        val hello = session.connection.peerFingerprint?.let { claimed.copy(peerFingerprint = it) } ?: claimed
        // Reject protocol versions this board does not speak.
        if (hello.vmax < Protocol.VERSION_MIN || hello.vmin > Protocol.VERSION_MAX) {
            session.connection.send(ErrorMessage("version", "Unsupported protocol version"))
            session.connection.closeAfterPending()
            return
        }
        session.hello = hello
        session.screenW = hello.screenW
        session.screenH = hello.screenH
        // The board names itself before anything else is said.
        session.connection.send(welcome())
        // Refused identities are turned away before anything else is asked.
        if (delegate.isRefused(hello.deviceId)) { deny(session, "denied_by_board"); return }
        // File sessions skip the PIN and the approval queue. startFileSession admits only
        // already-trusted devices.
        if (hello.purpose == "files") { startFileSession(session, hello); return }
        if (delegate.isTrusted(hello.deviceId)) {
            approve(session, remember = false)
            return
        }
        // Untrusted identities may only ask within the delegate's quota.
        if (!mayAsk(session)) { deny(session, "denied_by_board"); return }
        if (delegate.pinRequired()) askPin(session) else queueApproval(session)
    }

    private fun deny(session: CastSession, reason: String) {
        session.connection.send(Auth("denied", reason))
        session.connection.closeAfterPending()
    }

    @Volatile
    var fileHub: FileHub? = null

    /**
     * A file session. Needs a [FileHub] (the set one, else the delegate's) and a
     * trusted identity; otherwise the device is denied.
     */
    private fun startFileSession(session: CastSession, hello: Hello) {
        // A failing delegate counts as having no hub, and the device is denied.
        val hub = fileHub ?: runCatching { delegate.fileHub() }.getOrNull()
        if (hub == null || !delegate.isTrusted(hello.deviceId)) {
            session.connection.send(Auth("denied", NOT_APPROVED))
            session.connection.closeAfterPending()
            return
        }
        // The file transfer runs on this reader thread: keep it from
        // out-prioritizing the rest of the board.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        session.fileEndpoint = FileEndpoint(
            session.connection, hello.deviceId, hello.name, hub,
            ownName = { boardName },
        )
        // remember = false: a file session neither adds trust nor grants control.
        approve(session, remember = false)
    }

    /** Trusted devices that invited us to send files — the offerable set. */
    val fileTargets: List<CastSession>
        get() = synchronized(lock) {
            // File sessions themselves are excluded, and only devices whose Hello set files are
            // offerable.
            sessions.values.filter { it.approved && !it.isFileSession && it.hello?.files == true }
        }

    /**
     * Offer files to one of [fileTargets]; false when no such session exists
     * or the message could not be sent.
     */
    fun offerFiles(sessionId: Int, ready: FilesReady): Boolean {
        val session = fileTargets.firstOrNull { it.id == sessionId } ?: return false
        return session.connection.send(ready)
    }

    // --- admission PIN -------------------------------------------------------------

    private fun askPin(session: CastSession) {
        session.awaitingPin = true
        session.connection.send(Auth("pin_required"))
        // An unanswered PIN prompt times out.
        controlTimer().schedule({
            // leavePin reads and clears awaitingPin in one locked step, so the timeout and an
            // answered PIN are mutually exclusive: whichever clears the flag first decides, and
            // the other does nothing.
            if (leavePin(session)) {
                session.connection.send(Auth("denied", "pin_timeout"))
                session.connection.closeAfterPending()
            }
        }, pinTimeoutMs, TimeUnit.MILLISECONDS)
    }

    /** Stop waiting for the PIN; false when the dialog was already answered. */
    private fun leavePin(session: CastSession): Boolean = synchronized(lock) {
        val was = session.awaitingPin
        session.awaitingPin = false
        was
    }

    private fun onPin(session: CastSession, entry: PinEntry) {
        if (!session.awaitingPin) return // nothing was asked
        // A throwing checkPin counts as a wrong PIN.
        val accepted = try { delegate.checkPin(session, entry.pin) } catch (_: Exception) { false }
        if (accepted) {
            if (!leavePin(session)) return // the timeout decided in the meantime
            queueApproval(session)
            return
        }
        // With MAX_PIN_TRIES = 3, the first two misses re-prompt and the third denies.
        session.pinTries++
        if (session.pinTries < MAX_PIN_TRIES) {
            session.connection.send(Auth("pin_required", "wrong_pin"))
            return
        }
        if (!leavePin(session)) return
        // Too many misses: tell the host, then drop the link.
        runCatching { delegate.onPinFailed(session) }
        session.connection.send(Auth("denied", "pin_failed"))
        session.connection.closeAfterPending()
    }

    /** Whether this unknown sender may put one more question in front of the teacher. */
    private fun mayAsk(session: CastSession): Boolean =
        runCatching { delegate.mayAsk(session) }.getOrDefault(false)

    private fun queueApproval(session: CastSession) {
        val address = session.connection.remoteAddress
        val identity = session.hello?.deviceId
        val refused = synchronized(lock) {
            val open = buildList {
                approvalInProgress?.let { add(it) }
                addAll(approvalQueue)
            }
            val fromSameAddress = open.filter { it.connection.remoteAddress == address }
            // An identity already queued from this address is not refused by the
            // per-address cap.
            val held = fromSameAddress.any { it.hello?.deviceId == identity }
            // The session being asked about is not in open yet. With the defaults (3 total, 1 per
            // address), a second identity from an address that already has a question gets "busy".
            // The same identity reconnecting from that address still passes the per-address cap,
            // but not the global one.
            open.size >= maxQuestions || (fromSameAddress.size >= maxQuestionsPerAddress && !held)
        }
        if (refused) {
            session.connection.send(Auth("busy"))
            session.connection.closeAfterPending()
            return
        }
        session.connection.send(Auth("pending"))
        val ask = synchronized(lock) {
            if (approvalInProgress == null) { approvalInProgress = session; true }
            else { approvalQueue.addLast(session); false }
        }
        if (ask) askApproval(session)
    }

    /** Re-check the trust state, then ask the teacher unless the answer is already known. */
    private fun askApproval(session: CastSession) {
        var settled = false
        val decide: (Boolean) -> Unit = { allow ->
            if (synchronized(lock) { if (settled) false else { settled = true; true } }) {
                if (allow) approve(session, remember = true)
                else {
                    session.connection.send(Auth("denied", "denied_by_board"))
                    session.connection.closeAfterPending()
                }
                askNext()
            }
        }
        val identity = session.hello?.deviceId ?: ""
        // Re-evaluate at the moment of asking: trust or refusal may have changed
        // since the handshake.
        val refused = runCatching { delegate.isRefused(identity) }.getOrDefault(true)
        if (refused) { decide(false); return }
        val trusted = runCatching { delegate.isTrusted(identity) }.getOrDefault(false)
        // Already trusted: approved without asking, and the queue moves on.
        if (trusted) { approve(session, remember = false); askNext(); return }
        if (!mayAsk(session)) { decide(false); return }
        delegate.requestApproval(session) { allow -> decide(allow) }
    }

    private fun askNext() {
        val next = synchronized(lock) {
            // Setting approvalInProgress to null when the queue is empty lets the next
            // queueApproval ask at once.
            approvalQueue.removeFirstOrNull().also { approvalInProgress = it }
        }
        if (next != null) askApproval(next)
    }

    private fun approve(session: CastSession, remember: Boolean) {
        session.approved = true
        // Lift the control-only gate set in attach().
        session.connection.controlOnly = false
        if (remember) {
            // A teacher's approval is recorded as trust and as control permission.
            session.hello?.let(delegate::onTrusted)
            runCatching { delegate.onControlAllowed(session) }
        }
        session.connection.send(Auth("approved"))
    }

    private fun welcome(): Welcome {
        val (freeTiles, viewerCount) = synchronized(lock) { tiles.count { it == null } to viewers.size }
        // Mode 2 only exists when the platform can encode the screen.
        val shareable = if (screenSource == null) 0 else maxViewers
        return Welcome(
            Protocol.VERSION_MAX,
            boardId,
            boardName,
            decoders,
            screenW,
            screenH,
            maxTiles = tileLimit,
            freeTiles = freeTiles,
            maxViewers = shareable,
            freeViewers = (shareable - viewerCount).coerceAtLeast(0),
        )
    }

    // --- cast tiles ----------------------------------------------------------------

    private fun onScreenSize(session: CastSession, size: ScreenSize) {
        if (size.width <= 0 || size.height <= 0) return
        session.screenW = size.width
        session.screenH = size.height
        // Only a device holding a tile needs a new layout.
        if (session.tile >= 0) relayout()
    }

    private fun onAudioVolume(session: CastSession, volume: AudioVolume) {
        // Approved devices only.
        if (!session.approved || volume.level.isNaN()) return
        // NaN is rejected before this because coerceIn passes NaN through unchanged.
        session.audioVolume = volume.level.coerceIn(0f, 1f)
        delegate.onAudioVolume(session)
    }

    /**
     * Hand the board's sound to [tile], or to no-one. At most one source is
     * ever played; both the old and the new holder are told directly.
     */
    fun setAudioFocus(tile: Int?) {
        val previous: CastSession?; val next: CastSession?
        synchronized(lock) {
            // A tile that is empty, out of range or not audio-capable clears the focus.
            next = tile?.let(tiles::getOrNull)?.takeIf { it.audioCapable }
            previous = tiles.firstOrNull { it?.audioFocus == true }
            // Nothing changes, so nobody is told.
            if (previous === next) return
            previous?.audioFocus = false
            next?.audioFocus = true
        }
        previous?.connection?.send(AudioFocus(false))
        next?.connection?.send(AudioFocus(true))
        delegate.onAudioFocusChanged(next)
    }

    val audioFocusTile: Int?
        get() = synchronized(lock) { tiles.indexOfFirst { it?.audioFocus == true }.takeIf { it >= 0 } }

    /**
     * A new source wants the speaker. With [soundToNewest] it takes it; otherwise
     * it only gets it when no other source has it.
     */
    private fun giveAudioFocusIfFree(session: CastSession) {
        // With soundToNewest, a capable source takes the focus only once it holds a tile.
        if (soundToNewest && session.audioCapable) { if (session.tile >= 0) setAudioFocus(session.tile); return }
        val given = synchronized(lock) {
            if (!session.audioCapable || tiles.any { it?.audioFocus == true }) false
            else { session.audioFocus = true; true }
        }
        if (given) {
            session.connection.send(AudioFocus(true))
            delegate.onAudioFocusChanged(session)
        }
    }

    /** The source that had sound is leaving: pass the speaker to a remaining cast. */
    private fun passAudioFocusOn(left: CastSession) {
        val next = synchronized(lock) {
            // Cleared even when no other capable cast remains. In that case the leaver gets no
            // AudioFocus(false); only the delegate hears of the change.
            left.audioFocus = false
            tiles.firstOrNull { it?.audioCapable == true }
        }
        if (next != null) { setAudioFocus(next.tile); return }
        delegate.onAudioFocusChanged(null)
    }

    /** Start the 1Hz QoS timer the first time a cast starts. */
    private fun startQosTimer() {
        synchronized(lock) {
            // Started once. It then ticks every second until closeAll, first tick after one
            // second.
            if (qosTimer != null) return
            val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "psp-qos").apply { isDaemon = true }
            }
            timer.scheduleAtFixedRate({ sendQos() }, 1, 1, TimeUnit.SECONDS)
            qosTimer = timer
        }
    }

    private fun sendQos() {
        val now = System.nanoTime()
        val snapshot = synchronized(lock) { tiles.filterNotNull() }
        for (session in snapshot) {
            val (fps, jitterMs) = session.meter.snapshot(now)
            // A failing decoder-stats call reports zeros rather than skipping the Qos message.
            val stats = try { delegate.decoderStats(session) } catch (_: Exception) { null }
            // Drops are reported as a per-tick delta. For example, totals of 35 then 40 report 5.
            // A total that went down reports 0.
            val drops = if (stats != null) (stats.droppedTotal - session.lastDropped).coerceAtLeast(0) else 0
            if (stats != null) session.lastDropped = stats.droppedTotal
            session.connection.send(
                Qos(
                    fps = fps,
                    jitterMs = jitterMs,
                    decodeMs = stats?.decodeMs ?: 0f,
                    queue = stats?.queue ?: 0,
                    dropped = drops,
                ),
            )
        }
    }

    private fun onCastStart(session: CastSession, request: CastStart) {
        if (!session.approved) {
            session.connection.send(ErrorMessage(NOT_APPROVED))
            return
        }
        val tile = synchronized(lock) {
            // A repeated CastStart from a tile holder keeps its tile and re-sends the
            // configuration.
            if (session.tile >= 0) return@synchronized session.tile
            val free = tiles.indexOfFirst { it == null }
            if (free >= 0) {
                tiles[free] = session
                session.tile = free
                // A new cast drops any maximized tile, so it is visible in the grid.
                maximized = null
            }
            free
        }
        if (tile < 0) {
            session.connection.send(ErrorMessage("busy", "Board is full, close a screen first"))
            return
        }
        val codec = chooseCodec(session.hello, request)
        // Whether this source may be routed to the speaker.
        session.audioCapable = request.audio
        // The source's own screen size, when the request carries one.
        if (request.width > 0 && request.height > 0) {
            session.screenW = request.width
            session.screenH = request.height
        }
        session.streamConfig = StreamConfig(tile, codec, request.width, request.height, request.fps, 0)
        delegate.onCastStarted(session)
        relayout() // assigns the geometry; sends StreamConfig first time, else Layout
        startQosTimer()
        giveAudioFocusIfFree(session)
    }

    private fun chooseCodec(hello: Hello?, request: CastStart): String {
        val deviceEncoders = hello?.encoders ?: emptyList()
        val ordered = if (profile?.preferHevc == true)
            // sortedBy is stable and false sorts first: HEVC moves to the front and the other
            // codecs keep the device's order.
            request.codecs.sortedBy { it != "video/hevc" }
        else request.codecs
        return ordered.firstOrNull { mime ->
            decoders.any { it.mime == mime } &&
                (deviceEncoders.find { it.mime == mime }?.let { it.maxW.toLong() * it.maxH >= MIN_USEFUL_ENCODER_PIXELS }
                    // No encoder list from the device: trust it.
                    ?: deviceEncoders.isEmpty())
        } ?: "video/avc"
    }

    private fun releaseTile(session: CastSession) {
        val freed = synchronized(lock) {
            val tile = session.tile
            // The identity check makes a second release (Stop followed by close, for example) a
            // no-op. It never frees a slot that a newer cast now holds.
            if (tile < 0 || tiles[tile] !== session) return@synchronized false
            tiles[tile] = null
            session.tile = -1
            session.configSent = false
            if (maximized == tile) maximized = null
            true
        }
        if (freed) {
            delegate.onCastStopped(session)
            relayout()
            // The leaving tile had the sound: hand it on.
            if (session.audioFocus) passAudioFocusOn(session)
        }
    }

    /**
     * Recompute every live tile's rect and stream size and push it: a tile's
     * first config goes out as StreamConfig, later ones as Layout.
     */
    private fun relayout() {
        val (occupied, max) = synchronized(lock) {
            tiles.indices.filter { tiles[it] != null } to maximized
        }
        val rects = TileLayout.arrange(screenW, screenH, occupied, max)
        // An unmaximized grid of several casts runs at 30fps, otherwise 60fps.
        val steadyFps = if (max == null && occupied.size > 1) 30 else 60
        val streams = HashMap<Int, Pair<Int, Int>>()
        for ((tile, rect) in rects) {
            val session = synchronized(lock) { tiles[tile] }
            // A tile whose CastStart is still between claiming the slot and setting streamConfig
            // is skipped. onCastStart relays out again once it is set.
            if (session == null || session.streamConfig == null) continue
            streams[tile] = streamSize(session, rect)
        }
        // fitFps works per codec, so group the streams by codec first.
        val budgets = streams.keys
            .mapNotNull { synchronized(lock) { tiles[it]?.streamConfig?.codec } }
            .distinct().associateWith { codec ->
                val stream = streams.filter { (t) -> synchronized(lock) { tiles[t]?.streamConfig?.codec } == codec }
                profile?.fitFps(codec, stream.values.toList(), steadyFps) ?: steadyFps
            }
        for ((tile, size) in streams) {
            val session = synchronized(lock) { tiles[tile] } ?: continue
            val config = session.streamConfig ?: continue
            val (w, h) = size
            // A hidden tile (0px window) gets a token frame rate and no bitrate.
            val inactive = w == 0 || h == 0
            // Tiles without a budget entry fall back to the steady rate. A hidden tile gets
            // HIDDEN_FPS (5) and bitrate 0.
            val fps = if (inactive) HIDDEN_FPS else budgets[config.codec] ?: steadyFps
            val bitrate = if (inactive) 0 else bitrateFor(w, h, fps)
            val updated = config.copy(tile, config.codec, w, h, fps, bitrate, session.controllable)
            val sent = session.configSent
            session.configSent = true
            session.streamConfig = updated
            // The first message for a cast must be a full StreamConfig. releaseTile resets
            // configSent, so a recast starts over with one.
            if (!sent) {
                session.connection.send(updated)
            } else {
                session.connection.send(Layout(tile, w, h, max != null && max == tile, fps, bitrate))
            }
        }
        delegate.onLayoutChanged(rects, max)
    }

    /** The stream size for a tile: the source fitted into [rect], downscaled only. */
    private fun streamSize(session: CastSession, rect: Rect): Pair<Int, Int> {
        if (rect.w == 0 || rect.h == 0) return 0 to 0 // handled by the hidden path
        val hello = session.hello
        // The last size the device reported wins, then its Hello, then 1920x1080.
        val sourceW = session.screenW.takeIf { it > 0 } ?: hello?.screenW?.takeIf { it > 0 } ?: 1920
        val sourceH = session.screenH.takeIf { it > 0 } ?: hello?.screenH?.takeIf { it > 0 } ?: 1080
        val fitted = TileLayout.fit(rect, sourceW, sourceH)
        // The scale only ever shrinks. For example, a 1920x1080 source in a 3840x2160 fitted area
        // gets scale 0.5 and is streamed at 1920x1080, not upscaled.
        var scale = minOf(1.0, minOf(sourceW / fitted.w.toDouble(), sourceH / fitted.h.toDouble()))
        // Devices other than Windows are also capped to 1920x1080.
        if (hello?.platform != "windows") {
            // For example, a 3840x2160 source fitted to 3840x2160 on a non-Windows device is
            // scaled by min(1920/3840, 1080/2160) = 0.5.
            scale = minOf(scale,
                minOf(1920.0 / maxOf(fitted.w, fitted.h).toDouble(),
                    1080.0 / minOf(fitted.w, fitted.h).toDouble()))
        }
        // Keep aspect, even dimensions.
        val w = (fitted.w * scale).toInt() and 1.inv()
        val h = (fitted.h * scale).toInt() and 1.inv()
        return w to h
    }

    // --- screen-share viewers (mode 2) -------------------------------------

    /** Devices currently watching, in the order their requests arrived. */
    val viewerSessions: List<CastSession> get() = synchronized(lock) { viewers.toList() }

    val controllerSession: CastSession? get() = synchronized(lock) { controller }

    /** The teacher took control back: every viewer learns the board moved on. */
    fun revokeControl() {
        val leaving = synchronized(lock) { controller } ?: return
        leaving.controlRevoked = true
        releaseControl(leaving, reason = "revoked_by_board")
    }

    /** Stop the screen share for every viewer. */
    fun stopViewing(reason: String = "stopped_by_board") {
        val (sessions, hadController) = synchronized(lock) {
            val list = viewers.toList()
            viewers.clear()
            val had = controller != null
            controller = null
            list to had
        }
        if (sessions.isEmpty()) return
        // viewers is already empty here, so tellQuestionEnded tells no waiter. They receive Stop
        // below instead.
        sessions.forEach(::cancelControlRequest)
        for (session in sessions) {
            session.connection.send(Stop(reason))
            session.feed?.close(); session.feed = null
            session.viewRequest = null
        }
        if (hadController) {
            // Only needed when a device was actually injecting input.
            try { injector?.reset() } catch (_: Exception) {} // dropped strokes must not stay pressed
        }
        // With no viewers left the wanted parameters are null, which stops the source.
        applyCaptureParams(newViewer = null, control = null)
        notifyViewers()
    }

    /** A device asks to see the board. Refused — but never closed — when full. */
    private fun onViewStart(session: CastSession, request: ViewStart) {
        if (!session.approved) { session.connection.send(ErrorMessage(NOT_APPROVED)); return }
        if (screenSource == null) {
            session.connection.send(ErrorMessage("view_unavailable", "This board cannot share its screen"))
            return
        }
        val accepted = synchronized(lock) {
            when {
                // A repeated ViewStart keeps the existing feed.
                viewers.contains(session) -> true
                // A full board answers with an error and leaves the connection open.
                viewers.size >= maxViewers -> false
                else -> {
                    viewers.add(session)
                    session.viewRequest = request
                    session.feed = ViewerFeed(session.connection, 0, { askKeyframe() }).start()
                    true
                }
            }
        }
        if (!accepted) {
            session.connection.send(ErrorMessage("viewers_full", "$maxViewers devices are already viewing the board"))
            return
        }
        session.viewRequest = request
        applyCaptureParams(newViewer = session, control = null)
        notifyViewers()
        if (request.control) onControlRequest(session)
    }

    /**
     * Everybody watches one rendition. Apply the wanted capture parameters:
     * when they changed, every viewer gets a new ViewConfig and the source is
     * restarted; otherwise only [newViewer] is told, with the last config and a
     * fresh keyframe.
     */
    private fun applyCaptureParams(newViewer: CastSession?, control: String?) {
        val source = screenSource ?: return
        val (params, changed, config, targets) = synchronized(lock) {
            // null means nobody is watching. A change to null stops the source, and no ViewConfig
            // is sent.
            val params = if (viewers.isEmpty()) null else wantedCaptureParams()
            val changed = params != captureParams
            captureParams = params
            // New parameters mean a new rendition. The old codec config must not be offered to a
            // viewer joining after the restart, so it is cleared until the source sends a fresh
            // one.
            if (changed) lastVideoConfig = null
            Quad(params, changed, lastVideoConfig, viewers.toList())
        }
        if (params == null) {
            if (changed) source.stop()
            return
        }
        // The platform prompt, if the source needs one, is flagged only when capture actually
        // restarts.
        val prompt = changed && source.needsPrompt
        for (session in targets) {
            // With unchanged parameters, only the newcomer needs a ViewConfig. Existing viewers
            // are already on this rendition.
            if (!changed && session !== newViewer) continue
            val state = if (session === newViewer && control != null) control else controlStateFor(session)
            val who = if (state == "busy") synchronized(lock) { controller }?.deviceName else null
            // Extra keys the injector offers, if any.
            val keypad = injector?.extras?.takeIf { it.isNotEmpty() }
            session.connection.send(
                ViewConfig(
                    params.codec, params.width, params.height, params.fps, state,
                    prompt, params.bitrate, who, keypad,
                ),
            )
        }
        if (changed) {
            source.start(params, viewSink)
        } else if (newViewer != null) {
            // A viewer joining a running stream needs the config and a keyframe.
            config?.let { newViewer.feed?.offerConfig(it) }
            // force bypasses the 250ms limit, so a newcomer is never left waiting for a keyframe
            // because an existing viewer asked just before.
            askKeyframe(force = true)
        }
    }

    private data class Quad(
        val params: CaptureParams?, val changed: Boolean, val config: ByteArray?,
        val viewers: List<CastSession>,
    )

    private fun wantedCaptureParams(): CaptureParams {
        val watching = viewers.toList()
        val longSide = if (watching.any { it.hello?.platform == "windows" }) 2560 else 1920
        /**
         * For example, viewers asking for a long side of 1600 and 4000 give 4000. That is clamped
         * to 1920, or to 2560 once any Windows device watches. On a 3840x2160 screen the scale is
         * 0.5 and the rendition is 1920x1080. With no request, the platform maximum is used.
         */
        val requested = watching.maxOf { it.viewRequest?.let { r -> maxOf(r.width, r.height) } ?: 0 }
            .let { if (it <= 0) longSide else it }
            .coerceIn(MIN_VIEW_LONG_SIDE, longSide)
        val encoder = profile?.mode2Encoder
        var scale = minOf(1.0, requested.toDouble() / maxOf(screenW, screenH))
        // The rendition must also fit the mode-2 encoder.
        if (encoder != null) {
            scale = minOf(scale, minOf(encoder.maxW.toDouble() / screenW, encoder.maxH.toDouble() / screenH))
        }
        /**
         * Masking with 1.inv() clears the low bit, so the dimensions are even. For example, 1281
         * becomes 1280.
         */
        val w = (screenW * scale).toInt() and 1.inv()
        val h = (screenH * scale).toInt() and 1.inv()
        // The highest requested rate, capped by the encoder and 60fps.
        val requestedFps = watching.maxOf { it.viewRequest?.fps ?: 0 }.takeIf { it > 0 }
        /**
         * For example, viewers asking for 24 and 50 fps give 50. With no request the rate is 30,
         * and an encoder capped at 30 gives 30.
         */
        val fps = minOf(requestedFps ?: DEFAULT_VIEW_FPS, minOf(encoder?.maxFps ?: 60, 60))
        return CaptureParams(
            codec = encoder?.mime ?: "video/avc", width = w, height = h,
            fps = fps, bitrate = viewBitrateFor(w, h, fps),
        )
    }

    private fun stopView(session: CastSession, reason: String?) {
        val removed = synchronized(lock) {
            // Removed here so that tellQuestionEnded never messages a device that has left.
            waitingForQuestion.remove(session)
            viewers.remove(session)
        }
        if (!removed) return
        session.feed?.close()
        session.feed = null
        session.viewRequest = null
        cancelControlRequest(session)
        // tellLeaver = false: only the remaining viewers are told the control is free.
        releaseControl(session, reason, tellLeaver = false)
        applyCaptureParams(newViewer = null, control = null)
        notifyViewers()
    }

    /** A viewer asks for control; at most one question is open at a time. */
    private fun onControlRequest(session: CastSession) {
        if (!session.viewing) { session.connection.send(ErrorMessage("not_viewing")); return }
        val now = System.currentTimeMillis()
        val deviceId = session.hello?.deviceId
        // A device the host already allows to control is granted without asking,
        // unless its control was revoked.
        val preAllowed = deviceId != null && !session.controlRevoked &&
            runCatching { delegate.isControlAllowed(deviceId) }.getOrDefault(false)
        var announce = false
        val (state, ask, why) = synchronized(lock) {
            // The branch order is the priority: switched off, already holding, someone else
            // holding, own question open, another question open, pre-allowed, cooldown, ask.
            when {
                !allowControl || injector?.available != true -> Triple("unavailable", false, null)
                controller === session -> Triple("granted", false, null)
                controller != null -> Triple("busy", false, null)
                pendingControl === session -> Triple("pending", false, null)
                pendingControl != null -> {
                    // These viewers are told "view_only" once the open question ends without a
                    // grant.
                    waitingForQuestion.add(session)
                    Triple("busy", false, "another_request")
                }
                preAllowed && viewers.contains(session) -> {
                    controller = session
                    announce = true
                    Triple("granted", false, null)
                }
                // Declined recently: not asked again yet.
                now < session.controlDeniedUntilMs ->
                    Triple("view_only", false, "denied_recently")
                else -> {
                    pendingControl = session
                    Triple("pending", true, null)
                }
            }
        }
        if (announce) { announceController(session); return }
        val holder = if (state == "busy") synchronized(lock) { controller }?.deviceName else null
        session.connection.send(ControlStatus(state, holder, why))
        if (!ask) return
        askTeacherForControl(session)
    }

    /** Control is on. Tell the holder, and tell every other viewer who holds it. */
    private fun announceController(session: CastSession) {
        session.connection.send(ControlStatus("granted"))
        for (other in viewerSessions) {
            if (other !== session) other.connection.send(ControlStatus("busy", session.deviceName))
        }
        notifyViewers()
    }

    /** Ask the teacher, with a timeout after which the request counts as unanswered. */
    private fun askTeacherForControl(session: CastSession) {
        val answered = AtomicBoolean(false)
        try {
            controlTimer().schedule({
                // The timeout and the teacher's answer race on this flag, and only the first one
                // to flip it finishes the request. A late answer after "no_answer" is ignored, and
                // so is a late timeout after an answer.
                if (answered.compareAndSet(false, true)) {
                    delegate.onControlRequestCancelled(session)
                    finishControlRequest(session, allow = false, denyReason = "no_answer")
                }
            }, controlPromptMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // The executor is shut down, so the teacher is not asked.
            return
        }

        delegate.requestControl(session) { allow ->
            if (answered.compareAndSet(false, true)) {
                finishControlRequest(session, allow, "denied_by_board")
            }
        }
    }

    private fun finishControlRequest(
        session: CastSession,
        allow: Boolean,
        denyReason: String,
    ) {
        if (allow) {
            runCatching { delegate.onControlAllowed(session) }
            session.controlRevoked = false
        }
        val granted = synchronized(lock) {
            // A request already cancelled or timed out no longer owns pendingControl, so a late
            // answer stops here.
            if (pendingControl !== session) return
            pendingControl = null
            // The grant re-checks everything because the world may have moved while the teacher
            // was deciding. The viewer may have left, someone else may hold control, or control or
            // the injector may have been switched off.
            val grant = allow && controller == null &&
                viewers.contains(session) && allowControl && injector?.available == true
            if (grant) controller = session
            grant
        }
        if (granted) {
            synchronized(lock) { waitingForQuestion.clear() }
            announceController(session)
            return
        }
        tellQuestionEnded()
        // The cooldown applies only to a refusal or to no answer, not to an allowed request that
        // could not be granted.
        if (!allow) session.controlDeniedUntilMs = System.currentTimeMillis() + CONTROL_DENY_COOLDOWN_MS
        if (!allow) session.connection.send(ControlStatus("view_only", reason = denyReason))
        else session.connection.send(ControlStatus(controlStateFor(session)))
    }

    /** The waiting line was about this question and this question is gone. */
    private fun tellQuestionEnded() {
        val waiting = synchronized(lock) {
            // While a controller or another question exists, the waiters stay queued. A grant
            // clears them and announces the holder instead.
            if (controller != null || pendingControl != null) return
            // Waiters who stopped viewing in the meantime are not messaged.
            val live = waitingForQuestion.filter { it in viewers }
            waitingForQuestion.clear()
            live
        }
        waiting.forEach { it.connection.send(ControlStatus("view_only")) }
    }

    private fun cancelControlRequest(session: CastSession): Boolean {
        val cancelled = synchronized(lock) {
            if (pendingControl !== session) return false
            pendingControl = null
            true
        }
        if (cancelled) {
            delegate.onControlRequestCancelled(session)
            tellQuestionEnded()
        }
        return cancelled
    }

    /**
     * Created lazily as one daemon thread. The handshake, PIN and control-prompt deadlines all run
     * on it, one after another.
     */
    private fun controlTimer(): ScheduledExecutorService =
        synchronized(lock) { controlTimerExecutor ?: Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "psp-control").apply { isDaemon = true }
        }.also { controlTimerExecutor = it } }

    private fun releaseControl(session: CastSession, reason: String?, tellLeaver: Boolean = true) {
        val released = synchronized(lock) {
            if (controller !== session) return
            controller = null
            true
        }
        if (!released) return
        try { injector?.reset() } catch (_: Exception) {} // a touch mid-stroke must not stay down
        for (other in viewerSessions) {
            if (other === session && !tellLeaver) continue
            other.connection.send(ControlStatus("view_only", reason = if (other === session) reason else null))
        }
        notifyViewers()
    }

    /** The control state a viewing device should see. */
    private fun controlStateFor(session: CastSession): String {
        if (!allowControl || injector?.available != true) return "unavailable"
        val (holder, pending) = synchronized(lock) { controller to pendingControl }
        return when {
            // With no controller, only the device whose question is open sees "pending".
            holder == null -> if (pending === session) "pending" else "view_only"
            holder === session -> "granted"
            else -> "busy"
        }
    }

    /** Ask the screen source for a keyframe, at most once per [KEYFRAME_ASK_MS]
     *  unless [force] is set. */
    private fun askKeyframe(force: Boolean = false) {
        val now = System.nanoTime()
        synchronized(lock) {
            // KEYFRAME_ASK_MS is compared in nanoseconds: 250ms is 250,000,000ns.
            if (!force && now - lastKeyframeAskNs < KEYFRAME_ASK_MS * 1_000_000L) return
            lastKeyframeAskNs = now
        }
        screenSource?.requestKeyframe()
    }

    // Viewers and controller are read together so the delegate sees one consistent state.
    private fun notifyViewers() {
        val (watching, holder) = synchronized(lock) { viewers.toList() to controller }
        delegate.onViewersChanged(watching, holder)
    }

    companion object {
        const val CONTROL_PROMPT_MS: Long = 30_000
        const val PIN_TIMEOUT_MS: Long = 60_000
        const val CONTROL_DENY_COOLDOWN_MS: Long = 30_000
        const val HELLO_TIMEOUT_MS: Long = 10_000
        const val MAX_PIN_TRIES: Int = 3
        const val MAX_WAITING: Int = 8
        const val MAX_WAITING_PER_ADDRESS: Int = 2
        const val MAX_QUESTIONS: Int = 3
        const val MAX_QUESTIONS_PER_ADDRESS: Int = 1

        /** Device encoders below this pixel count are not worth casting with. */
        const val MIN_USEFUL_ENCODER_PIXELS: Long = 921_600L

        private const val KEYFRAME_ASK_MS = 250L

        private const val MIN_VIEW_LONG_SIDE = 1280

        const val DEFAULT_VIEW_FPS = 30

        const val MAX_VIEWERS = 6

        /** Frame rate for a tile that is currently hidden. */
        const val HIDDEN_FPS = 5

        const val NOT_APPROVED = "not_approved"

        /** Bitrate for a stream of the given size and rate; 0 for an empty stream. */
        fun bitrateFor(w: Int, h: Int, fps: Int): Int {
            if (w == 0 || h == 0) return 0
            // 12 Mbps for 1920x1080, scaled by pixel count; below 50fps 0.6 of that.
            return (w.toLong() * h * 1.2e7 / 2.0736e6 * (if (fps >= 50) 1.0 else 0.6))
                .coerceIn(2e6, 4e7).toInt()
        }

        /** Capture rendition rate, capped at 10 Mbps. */
        fun viewBitrateFor(w: Int, h: Int, fps: Int): Int =
            minOf(bitrateFor(w, h, fps), 10_000_000)
    }
}

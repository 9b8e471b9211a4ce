package com.fenvinex.app

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Surface

import com.fenvinex.media.ProjectionDisplay
import com.fenvinex.media.ScreenEncoder
import com.fenvinex.media.VideoDecoder
import com.fenvinex.protocol.Auth
import com.fenvinex.protocol.BoardIdentityException
import com.fenvinex.protocol.BoardList
import com.fenvinex.protocol.CastCode
import com.fenvinex.protocol.CastStart
import com.fenvinex.protocol.ControlStatus
import com.fenvinex.protocol.Discovery
import com.fenvinex.protocol.ErrorMessage
import com.fenvinex.protocol.FoundBoard
import com.fenvinex.protocol.Hello
import com.fenvinex.protocol.InputEvent
import com.fenvinex.protocol.Layout
import com.fenvinex.protocol.Pin
import com.fenvinex.protocol.Protocol
import com.fenvinex.protocol.QualityTarget
import com.fenvinex.protocol.SenderClient
import com.fenvinex.protocol.Stop
import com.fenvinex.protocol.StreamConfig
import com.fenvinex.protocol.StreamLimits
import com.fenvinex.protocol.ViewConfig
import com.fenvinex.protocol.ViewStart
import com.fenvinex.protocol.Welcome

import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the phone <-> board conversation: owns the SenderClient, the
 * QualityController and the capture pipeline, and turns board messages and
 * local events into the CastState the UI shows.
 */
object CastController {
    private const val TAG = "FenviNexCast"

    private val _state = MutableStateFlow<CastState>(CastState.Idle)
    val state: StateFlow<CastState> = _state

    /** What the UI and notification say about the cast's sound. */
    private val _soundNote = MutableStateFlow(SoundNote.NONE)
    val soundNote: StateFlow<SoundNote> = _soundNote

    internal val main = Handler(Looper.getMainLooper())

    /** Push a sound-note change to the service's notification. Only fires on
     *  changes. */
    internal fun setSoundNote(note: SoundNote) {
        // An unchanged note posts nothing.
        if (_soundNote.value == note) return
        _soundNote.value = note
        main.post { CastService.showSoundNote(appContext, note) }
    }

    // Find-a-board: NSD and a repeating UDP scan both feed the same
    // [boardList], which the UI reads through [boards].
    private val _boards = MutableStateFlow<List<FoundBoard>>(emptyList())
    val boards: StateFlow<List<FoundBoard>> = _boards
    private val boardList = BoardList()
    private var nsdDiscovery: NsdDiscovery? = null
    private var scanTimer: ScheduledExecutorService? = null
    @Volatile private var connectedTo: BoardTarget? = null

    // One UDP scan, folded into the shared list. Called on a background thread.
    private fun scanOnce() {
        val found = try {
            Discovery.scan(DeviceInfo.broadcastTargets(appContext))
        } catch (e: Exception) {
            Log.w(TAG, "scan failed", e)
            // A failed scan leaves the list as it was.
            return
        }
        boardList.onUdpScan(found)
        _boards.value = boardList.boards()
    }

    /** One-shot scan. */
    fun scan() = Thread { scanOnce() }.start()

    /** Start continuous discovery: NSD + a repeating UDP scan. Results stream
     *  into [boards]. */
    @Synchronized
    fun startDiscovery() {
        // Restarting tears down the previous NSD and scan timer first. The lock is reentrant, so
        // this inner call is allowed.
        stopDiscovery()
        boardList.clear()
        _boards.value = emptyList()

        val nsd = NsdDiscovery(appContext, boardList) { _boards.value = boardList.boards() }
        nsd.start()
        nsdDiscovery = nsd

        // UDP scan every 4s, first one immediately.
        val timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "board-scan").apply { isDaemon = true }
        }
        // With a fixed delay, the next scan starts 4 s after the last one ends, so a slow scan
        // never overlaps the next.
        timer.scheduleWithFixedDelay({ scanOnce() }, 0, 4, TimeUnit.SECONDS)
        scanTimer = timer
    }

    /** Stop NSD and the UDP scan loop. */
    @Synchronized
    fun stopDiscovery() {
        nsdDiscovery?.stop()
        nsdDiscovery = null
        // shutdownNow also interrupts a scan that is in progress.
        scanTimer?.shutdownNow()
        scanTimer = null
    }

    /** The application context, so nothing here holds on to an Activity. */
    internal lateinit var appContext: Context
    @Volatile internal var client: SenderClient? = null
    internal var encoder: ScreenEncoder? = null
    internal var quality: QualityController? = null
    private var projection: MediaProjection? = null
    private var limits: StreamLimits? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    /** The phone's screen size as last seen. */
    internal var lastScreen: Pair<Int, Int>? = null
    /** The screen size the board was last told about. */
    internal var sentScreen: Pair<Int, Int>? = null

    /** The codec the board picked in its stream config, so the screen-off
     *  picture is encoded to match the live stream. */
    @Volatile private var castMime: String? = null

    /** Holds the board's tile still while the phone's screen is off. */
    internal var keeper: PictureKeeper? = null
    /** The screen on/off receiver, registered for the cast's duration. */
    private var screenReceiver: BroadcastReceiver? = null
    /** Bumped on every off<->on, so a pending off-thread send whose count is
     *  stale is dropped. */
    @Volatile private var screenOffCount = 0
    /** True while a resume after screen-on is being sent. */
    @Volatile private var resuming = false
    /** The re-check after a screen-on, armed while the keyguard is up. */
    internal var unlockWatch: Runnable? = null
    /** Serialises the off-thread screen sends. */
    private val screenSendLock = Any()

    private var boardName = ""

    /** Whether this connection casts or views. */
    @Volatile var purpose: Purpose = Purpose.CAST
        private set

    /** The board the cast is connected to, with the name it announced and its
     *  real fingerprint. Null unless ready, casting or viewing. */
    fun currentBoard(): BoardTarget? {
        val c = client ?: return null
        val target = connectedTo ?: return null
        val s = _state.value
        val ready = s is CastState.Ready || s is CastState.Casting || s is CastState.Viewing
        if (!c.isConnected || !ready) return null
        return target.copy(
            fingerprint = c.boardFingerprint ?: target.fingerprint,
            name = boardName.ifEmpty { target.address },
        )
    }

    /** The board a typed address or cast code points at, with the identity
     *  remembered for it. Null when the code cannot be decoded. */
    fun targetFor(input: String): BoardTarget? {
        val raw = input.trim()
        // Input with a dot is taken as an address, anything else as a cast code. connect uses the
        // same rule.
        val host = (if (raw.contains('.')) raw else CastCode.decode(raw)) ?: return null
        return BoardTarget(host, Protocol.PORT_CONTROL, knownBoards().getString(host, null))
    }

    /** Whether the next cast should start without waiting for the user. */
    @Volatile private var autoStartPending = false

    /** Read-and-clear of [autoStartPending]. */
    fun consumeAutoStart(): Boolean {
        val p = autoStartPending
        autoStartPending = false
        return p
    }
    /** Sends the phone's sound to the board; live only while casting. */
    private var audio: AudioCaster? = null
    /** Whether this app holds audio focus right now. */
    @Volatile private var audioFocused = false
    /** 3s after casting starts: if focus never arrived, say so. */
    private val noFocusYet = Runnable {
        if (projection != null && !audioFocused && _soundNote.value == SoundNote.NONE) {
            setSoundNote(SoundNote.OTHER_SOURCE)
        }
    }
    private var power: CastPower? = null
    /** True only while a paused cast is retained on the board. */
    @Volatile private var pausedOnBoard = false
    /** Bounds a paused retained cast: if the phone never comes back, the
     *  board's tile is released rather than held forever. */
    private val pauseLimit = Runnable { endPauseOnBoard(endService = true) }
    /** Put the service's notification back in step with the sound note.
     *  Coalesced, so a burst of changes collapses into one update. */
    private val refreshNotification = Runnable {
        CastService.showSoundNote(appContext, _soundNote.value)
    }

    /** Board identities remembered per address or decoded code. */
    private fun knownBoards() =
        appContext.getSharedPreferences("known_boards", Context.MODE_PRIVATE)

    /** Pull in the application context. Safe to call repeatedly. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Restore a volume left muted, but never over a cast still running.
        if (projection == null) MediaVolume.restoreIfLeftMuted(appContext)
    }

    fun connect(target: String, port: Int = Protocol.PORT_CONTROL, expectedBoard: String? = null, purpose: Purpose = Purpose.CAST) {
        val raw = target.trim()
        val host = if (raw.contains('.')) raw else CastCode.decode(raw)
        if (host == null) {
            _state.value = CastState.Failed(appContext.getString(R.string.error_bad_code))
            return
        }
        // Disconnecting clears any pause, media and old client before the new purpose and state
        // are set. Doing it later would reset them to Idle.
        disconnect()  // drop any existing link before opening a new one
        this.purpose = purpose
        autoStartPending = true
        _state.value = CastState.Connecting(host)

        val size = DeviceInfo.screenSize(appContext)
        val hello = Hello(
            Protocol.VERSION_MIN,
            Protocol.VERSION_MAX,
            deviceId = DeviceInfo.deviceId(appContext),
            name = DeviceInfo.name(appContext),
            platform = "android",
            appVersion = BuildInfo.VERSION,
            encoders = DeviceInfo.encoders(),
            screenW = size.first,
            screenH = size.second,
            // The board offers files only to a session that says it takes them.
            files = true,
        )
        val listener = ConnectListener()
        val c = SenderClient(hello, listener, DeviceInfo.identity(appContext))
        // The listener needs the client it serves, which exists only after construction.
        listener.setClient(c)
        client = c
        // Without an expected identity, the one remembered for this address is
        // checked; a board that proves its identity is remembered for next time.
        connectedTo = BoardTarget(host, port, expectedBoard)
        Thread {
            try {
                // Without a caller-given identity, the fingerprint remembered for this host is the
                // one expected.
                c.connect(host, port, expectedBoard = expectedBoard ?: knownBoards().getString(host, null))
                // Only a board that completed connect has its fingerprint remembered for this
                // host.
                c.boardFingerprint?.let { knownBoards().edit().putString(host, it).apply() }
            } catch (e: BoardIdentityException) {
                Log.w(TAG, "board identity check failed for $host", e)
                // A remembered identity that failed is forgotten, so the next connect to this host
                // starts fresh. An identity the caller supplied is left alone.
                if (expectedBoard == null) knownBoards().edit().remove(host).apply()
                // A client that was dropped or replaced meanwhile no longer owns the state.
                if (client === c) _state.value = CastState.Failed(
                    appContext.getString(
                        if (expectedBoard == null) R.string.error_board_changed
                        else R.string.error_board_mismatch,
                        host,
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "connect failed", e)
                if (client === c) _state.value = CastState.Failed(appContext.getString(R.string.error_connect, host))
            }
        }.start()
    }

    /** Start the screen cast over the connected client. */
    fun startCasting(projection: MediaProjection, densityDpi: Int) {
        val c = client ?: return
        this.projection = projection
        watchRotation(c)
        CastService.hidePaused(appContext)

        val keeper = PictureKeeper().also { this.keeper = it }
        encoder = ScreenEncoder(ToBoardOutput(keeper, c), ProjectionDisplay(projection, densityDpi))
        watchScreen(c, keeper)

        power = CastPower(appContext).also { it.acquire(CastPower.keepScreenDim(appContext)) }

        val size = DeviceInfo.screenSize(appContext)
        // With no reported encoders, the board is offered AVC alone.
        val encoders = DeviceInfo.encoders().map { it.mime }.ifEmpty { listOf("video/avc") }
        // Null when the phone's sound can be sent; otherwise the reason why not.
        val note = AudioCaster.whyNot(appContext)
        val canSendAudio = note == null
        if (!canSendAudio) {
            Log.w(TAG, "the phone's sound cannot be sent: $note")
        }
        // Focus is reset before noFocusYet is armed, so a focus flag left over from the last cast
        // cannot suppress the note.
        audioFocused = false

        BoardVolume.reset()
        BoardVolume.sender = { client?.sendAudioVolume(it) }
        // Volume changes are coalesced: each change pushes the refresh back to 300 ms after the
        // last one.
        BoardVolume.onChanged = { main.removeCallbacks(refreshNotification); main.postDelayed(refreshNotification, 300) }
        // This is cleared without a post, so setSoundNote below posts only when there is a reason
        // to show. A null reason leaves the note at NONE with no post.
        _soundNote.value = SoundNote.NONE
        setSoundNote(note ?: SoundNote.NONE)

        // If audio focus has not arrived in a few seconds, say so.
        if (canSendAudio) main.postDelayed(noFocusYet, 3_000)

        // A retained paused cast is live again.
        if (pausedOnBoard) endPauseOnBoard()
        // A retained pause was ended above, sending the board a stop, before the new cast start is
        // sent.
        c.startCast(CastStart(codecs = encoders, width = size.first, height = size.second, fps = 60, audio = canSendAudio))
    }

    /** User hit Stop: release everything and tell the board. */
    fun stopCasting() {
        stopMedia()
        CastService.stop(appContext)
        if (pausedOnBoard) endPauseOnBoard()
        val c = client
        if (c != null && c.isConnected) {
            client?.stopCast()
            _state.value = CastState.Ready(boardName)
        }
    }

    /** Submit the approval PIN shown on the board. No-op unless we're waiting
     *  on one or the entry is incomplete. */
    fun sendPin(pin: String) {
        val s = _state.value as? CastState.PinNeeded ?: return
        val digits = Pin.digits(pin)
        if (!Pin.isComplete(digits)) return
        // The state moves on before the send. If the send fails, the PIN prompt comes back
        // unchanged.
        _state.value = CastState.WaitingApproval(s.board)
        if (client?.sendPin(digits) != true) _state.value = s // not sent; ask for the PIN again
    }

    /** Tear the socket down without waiting for a callback. */
    fun disconnect() {
        // stopMedia does not stop the service, so a paused cast still holding it is stopped here.
        if (pausedOnBoard) CastService.stop(appContext)
        clearPause()
        stopMedia()
        stopViewMedia()
        client?.close()
        client = null
        _state.value = CastState.Idle
    }

    // ---- listener-driven state ----

    internal fun handleWelcome(m: Welcome) {
        boardName = m.name
    }

    internal fun handleAuth(m: Auth) {
        // An approved viewer starts viewing right away; the mapping below is
        // for casting.
        if (m.state == "approved" && purpose == Purpose.VIEW) {
            startViewing(); return
        }
        // An unknown auth state leaves the state as it is.
        _state.value = when (m.state) {
            "approved" -> CastState.Ready(boardName)
            "denied" -> CastState.Failed(appContext.getString(
                when (m.reason) {
                    "pin_failed" -> R.string.error_pin_failed
                    "pin_timeout" -> R.string.error_pin_timeout
                    else -> R.string.error_denied
                }))
            "pin_required" -> CastState.PinNeeded(boardName, wrong = m.reason == "wrong_pin")
            "pending" -> CastState.WaitingApproval(boardName)
            "busy" -> CastState.Failed(appContext.getString(R.string.error_busy))
            else -> _state.value
        }
    }

    internal fun handleStreamConfig(m: StreamConfig) {
        val e = encoder ?: return  // no screen-cast running to configure
        val c = client ?: return
        val ceiling = StreamLimits(m.targetW, m.targetH, m.maxFps, m.maxBitrate)
        limits = ceiling
        // Start from the quality level last remembered for this board.
        val known = c.boardFingerprint?.let { qualityPrefs().getInt(it, 0) } ?: 0
        // The remembered level is capped at 3. Without a fingerprint, or with nothing remembered,
        // the start is level 0.
        val q = QualityController(c, e, ceiling, startLevel = known.coerceAtMost(3), onTarget = ::onQualityTarget)
        // The old controller is stopped before it is replaced, so two controllers never drive one
        // encoder.
        quality?.stop()
        quality = q
        val started = q.target
        // The codec is recorded before the encoder starts, so a screen-off right after this
        // encodes its black picture in the same codec.
        castMime = m.codec
        e.start(m.codec, started.width, started.height, started.fps, started.bitrate)
        q.start()
        _state.value = CastState.Casting(boardName, started.width, started.height, started.fps)
    }

    private fun qualityPrefs() =
        appContext.getSharedPreferences("known_quality", Context.MODE_PRIVATE)

    internal fun onQualityTarget(t: QualityTarget) {
        client?.boardFingerprint?.let {
            qualityPrefs().edit().putInt(it, t.level).apply()
        }
        (_state.value as? CastState.Casting)?.let { s ->
            _state.value = s.copy(width = t.width, height = t.height, fps = t.fps)
        }
    }

    /** The board changed the tile: re-aim the encoder within the new ceiling,
     *  keeping the old frame rate and bitrate where the board gives none. */
    internal fun handleLayout(m: Layout) {
        val e = encoder ?: return
        val current = limits ?: return
        // No tile: the ceiling in [limits] is left as it was, so a later layout without fps or
        // bitrate still falls back to the last real values.
        if (m.targetW <= 0) {
            // No tile drawn: idle the encoder at the floor.
            e.resize(0, 0, m.maxFps, 0)
            return
        }
        val ceiling = StreamLimits(m.targetW, m.targetH,
            if (m.maxFps > 0) m.maxFps else current.fps,
            if (m.maxBitrate > 0) m.maxBitrate else current.bitrate)
        limits = ceiling
        val q = quality ?: return
        // The encoder and the shown size follow the target for the new ceiling.
        q.setLimits(ceiling).let { t ->
            e.resize(t.width, t.height, t.fps, t.bitrate)
            (_state.value as? CastState.Casting)?.let { s ->
                _state.value = s.copy(width = t.width, height = t.height, fps = t.fps)
            }
        }
    }

    /** Audio focus gained starts sending the phone's sound (API 29+); focus
     *  lost stops it and says the sound is going elsewhere. */
    internal fun handleAudioFocus(focused: Boolean) {
        audioFocused = focused
        // Below API 29 the focus is still recorded, but no sound is captured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (focused) {
            val p = projection
            val c = client
            if (p == null || c == null) return
            // When the sound cannot be sent, the reason is shown and no AudioCaster is made.
            AudioCaster.whyNot(appContext)?.let { setSoundNote(it); return }
            (audio ?: AudioCaster(
                appContext,
                p,
                c,
                ::setSoundNote,
            ).also { audio = it }).start()
        } else {
            audio?.stop()
            // Only while a cast is actually running.
            if (projection != null) setSoundNote(SoundNote.OTHER_SOURCE)
        }
    }

    private fun watchRotation(c: SenderClient) {
        val dm = appContext.getSystemService(DisplayManager::class.java) ?: return
        lastScreen = DeviceInfo.screenSize(appContext)
        // At cast start the board already has this size from the connect, so a resume sends a size
        // only after a rotation changes [lastScreen].
        sentScreen = lastScreen
        val listener = RotationListener(dm, c)
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        displayListener = listener
    }

    /** Watch the phone's screen going off, on and unlocked for the cast's
     *  duration; unregistered in [stopMedia]. */
    private fun watchScreen(c: SenderClient, k: PictureKeeper) {
        val r = ScreenStateReceiver(c, k)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            // Unlocking arrives as USER_PRESENT.
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // From API 33 a runtime receiver has to say whether it is exported. This one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(r, filter)
        }
        screenReceiver = r
        // The tick is removed before posting, so calling this again never leaves two ticks
        // running.
        main.removeCallbacks(keyframeTick)
        main.postDelayed(keyframeTick, 1_000)
    }

    /** Once a second, ask the encoder for a keyframe when the keeper says one
     *  is due. */
    private val keyframeTick = object : Runnable {
        override fun run() {
            val k = keeper
            if (k != null && k.keyframeDue()) encoder?.requestKeyframe()
            // The tick reposts itself until stopMedia removes it.
            main.postDelayed(this, 1_000)
        }
    }

    /** The phone's screen went off: pause the live picture and send a black
     *  picture to the board's tile, off the calling thread. Every send
     *  re-checks that its screen-off is still current. */
    internal fun screenWentOff(c: SenderClient, k: PictureKeeper) {
        stopUnlockWatch()
        // Already paused and not mid-resume: the black picture is already out.
        if (k.isPaused && !resuming) return
        resuming = false
        k.pause()
        screenOffCount++
        val generation = screenOffCount
        val mime = castMime
        Log.i(TAG, "phone screen off: the board's tile goes black until the phone is unlocked")
        // With no codec chosen yet, the keeper is paused but no black picture is sent.
        if (mime == null) return
        // Two frames half a second apart rather than one.
        Thread {
            // With no black picture for this codec, nothing is sent.
            val still = BlackPicture.forCodec(mime) ?: return@Thread
            repeat(2) { i ->
                synchronized(screenSendLock) {
                    // The count is re-read under the lock before each frame. A screen-on that
                    // started resuming, or a newer screen-off, has bumped it, and then this thread
                    // sends nothing more. The same holds once the keeper is no longer paused.
                    if (generation != screenOffCount || !k.isPaused) return@Thread
                    c.sendVideoConfig(still.config)
                    c.sendVideoFrame(System.nanoTime() / 1_000, true, ByteBuffer.wrap(still.picture))
                }
                // The half-second wait is outside the lock, so a resume is not held up behind it.
                if (i == 0) Thread.sleep(500)
            }
        }.start()
    }

    /** The phone's screen came back on: resume the live picture unless the
     *  keyguard is still up, in which case [unlockWatch] keeps checking. */
    internal fun screenOn(c: SenderClient, k: PictureKeeper) {
        if (!k.isPaused) return
        if (!keyguardLocked()) {
            stopUnlockWatch()
            screenUsable(c, k)
            return
        }
        // Only one unlock watch runs at a time. A later screen-on leaves the pending one to
        // re-check.
        if (unlockWatch != null) return  // already watching
        Log.i(TAG, "phone screen on but locked: the board stays black until unlock")
        val w = UnlockWatch(k, c)
        unlockWatch = w
        main.postDelayed(w, UNLOCK_CHECK_MS)
    }

    private fun stopUnlockWatch() {
        unlockWatch?.let(main::removeCallbacks)
        unlockWatch = null
    }

    /** The screen is usable again: resume the live picture. A screen size
     *  that changed during the pause is sent before the live config. */
    internal fun screenUsable(c: SenderClient, k: PictureKeeper) {
        // SCREEN_ON and USER_PRESENT can both lead here. [resuming] makes the second one a no-op
        // until the first resume finishes.
        if (!k.isPaused) return
        if (resuming) return
        resuming = true
        Log.i(TAG, "phone screen on and unlocked: live picture again")
        // Bumping the count here makes a black-picture thread still between its two frames drop
        // its second frame, so no black frame lands after the live config.
        screenOffCount++
        val generation = screenOffCount
        // The size is sent only when it differs from what the board was last told. [sentScreen] is
        // updated here on the calling thread, so a second resume does not send it again.
        val size = lastScreen?.takeIf { it != sentScreen }?.also { sentScreen = it }
        Thread {
            synchronized(screenSendLock) {
                // A screen-off after this resume was queued has bumped the count, so this resume
                // sends nothing and leaves the fresh pause in place.
                if (generation != screenOffCount) return@Thread
                if (size != null) c.sendScreenSize(size.first, size.second)
                val live = k.liveConfig()
                if (live != null) c.sendVideoConfig(live)
                val first = k.resume()
                // The keeper's first config is sent again only when its bytes differ from the live
                // config. A null live config always compares unequal.
                if (first != null && !Arrays.equals(first, live)) {
                    c.sendVideoConfig(first)
                }
                // This is cleared under the send lock, after the keeper has resumed.
                resuming = false
            }
            // After resuming, the next frame from the encoder is asked to be a keyframe. Without
            // it the board has nothing to decode from after the paused stretch.
            encoder?.requestKeyframe()
        }.start()
    }

    /** Is the keyguard up? */
    internal fun keyguardLocked(): Boolean =
        appContext.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    /** Android ended the MediaProjection. If that happened because the phone
     *  locked or its screen went off, the cast is paused and the board keeps
     *  its tile; otherwise the cast stops. */
    fun onProjectionStopped() {
        val pm = appContext.getSystemService(PowerManager::class.java)
        val km = appContext.getSystemService(KeyguardManager::class.java)
        // The loss counts as a lock only when a projection was running and the phone is either not
        // interactive or behind the keyguard. Any other stop ends the cast.
        val lost = projection != null && (pm?.isInteractive == false || km?.isKeyguardLocked == true)
        val c = client
        if (lost && c != null && c.isConnected) {
            // The keeper's held frame, to leave on the board's tile.
            val startup = keeper?.takeIf { !it.isPaused }?.pause()
            stopMedia()
            // The paused state is kept only if the service agrees to pause. Otherwise the cast
            // stops and the user is shown the paused note.
            if (CastService.pause(appContext)) {
                pausedOnBoard = true
                _state.value = CastState.Ready(boardName)
                if (startup != null) Thread { c.sendVideoFrame(startup.first, true, startup.second) }.start()
                main.removeCallbacks(pauseLimit)
                // 30 * 60_000 ms = 1,800,000 ms, so a paused tile is released after 30 minutes.
                // Any older timer is removed first so only one is ever pending.
                main.postDelayed(pauseLimit, PAUSE_LIMIT_MS)
                Log.i(TAG, "Android stopped the screen capture when the phone was locked: casting paused, the board keeps the tile")
                // The next cast, once the phone is back, starts without waiting for the user.
                autoStartPending = true
                return
            }
            // The service could not pause: a plain end.
            stopCasting()
            autoStartPending = true
            CastService.showPaused(appContext)
            return
        }
        stopCasting()
    }

    /** End a retained paused cast and release the board's tile. */
    private fun endPauseOnBoard(endService: Boolean = false) {
        // This does nothing when no pause is retained, so it is safe to call from several paths.
        if (!pausedOnBoard) return
        clearPause()
        val c = client
        if (c != null && c.isConnected) c.stopCast()
        // Only the time limit ends the service too. Other callers manage the service themselves.
        if (endService) CastService.stop(appContext)
        Log.i(TAG, "paused cast ended on the board")
    }

    /** Stop watching a paused cast and cancel its time limit. */
    private fun clearPause() {
        pausedOnBoard = false
        main.removeCallbacks(pauseLimit)
    }

    /** Silence the phone's own sound while it is sent to the board. */
    fun silencePhone() {
        val a = audio ?: return
        // Silencing runs off the calling thread.
        Thread { a.silencePhone() }.start()
    }

    /** Apply the "dim phone while casting" setting. Safe mid-cast. */
    fun setKeepScreenDim(on: Boolean) {
        CastPower.setKeepScreenDimPref(appContext, on)
        power?.setKeepScreenDim(on)
    }

    private fun stopMedia() {
        displayListener?.let {
            appContext.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(it)
        }
        displayListener = null
        screenReceiver?.let { r ->
            try { appContext.unregisterReceiver(r) } catch (_: Exception) { /* not registered */ }
        }
        screenReceiver = null
        main.removeCallbacks(keyframeTick)
        stopUnlockWatch()
        keeper = null
        power?.release()
        power = null
        quality?.stop()
        quality = null
        audio?.stop()
        audio = null
        main.removeCallbacks(noFocusYet)
        // This is set directly, so tearing down posts no notification update.
        _soundNote.value = SoundNote.NONE
        encoder?.stop()
        encoder = null
        // The encoder is stopped before the projection that feeds it.
        projection?.stop()
        projection = null
        limits = null
    }

    internal fun handleError(m: ErrorMessage) {
        val text = when (m.code) {
            "busy" -> appContext.getString(R.string.error_busy)
            "viewers_full" -> appContext.getString(R.string.error_viewers_full)
            "view_unavailable" -> appContext.getString(R.string.error_view_unavailable)
            else -> m.message ?: m.code
        }
        // The service goes first, so the projection's end that stopMedia causes is not reported
        // back as a stop of the cast.
        CastService.stop(appContext)
        stopMedia(); stopViewMedia()  // a failed session must leave nothing running
        _state.value = CastState.Failed(text)
    }

    /** The board ended the session. */
    internal fun handleStop(m: Stop) {
        // A viewing session ending and a cast ending are different events.
        if (purpose == Purpose.VIEW) {
            // An unknown or missing reason still reads as an end.
            val text = when (m.reason) {
                "capture_denied" -> R.string.view_ended_denied
                "capture_failed", "capture_stopped" -> R.string.view_ended_capture
                else -> R.string.view_ended
            }
            // disconnect sets Idle, so the end message has to be set after it.
            disconnect()
            _state.value = CastState.Failed(appContext.getString(text))
            return
        }
        // Only a cast that was actually live gets the "stopped by board" note.
        val liveCast = projection != null || _state.value is CastState.Casting
        clearPause()
        // Stop the capture and the service but keep the link open, so the
        // user can cast again from Ready.
        stopMedia()
        CastService.stop(appContext)
        _state.value = CastState.Ready(boardName)
        // Posted to the main thread, because this can run on the client's thread.
        if (liveCast) main.post { CastService.showStoppedByBoard(appContext) }
    }

    // ---- viewing the board's screen ----
    private val viewControl = ViewControl()
    internal var viewDecoder: VideoDecoder? = null
    private var viewCodec: String? = null
    private var viewSurface: Surface? = null

    private fun startViewing() {
        val c = client ?: return
        // Landscape: the longer side of the phone's screen as the width.
        val size = DeviceInfo.screenSize(appContext)
        // For example, a 1080x2400 screen gives w = 2400 and h = 1080.
        val w = maxOf(size.first, size.second)
        val h = minOf(size.first, size.second)
        viewControl.start()
        _state.value = CastState.Viewing(boardName, 0, 0, "view_only")
        c.startView(ViewStart(width = maxOf(w, h), height = minOf(w, h), fps = 30, control = true))
    }

    /** Build the decoder for the stream, or rebuild it when the codec changes,
     *  and fold the board's control state into the Viewing state. */
    internal fun handleViewConfig(m: ViewConfig) {
        val c = client ?: return
        // This is the same monitor as setViewSurface and stopViewMedia, so a surface change or a
        // release cannot interleave with the rebuild.
        synchronized(this) {
            if (viewDecoder == null || viewCodec != m.codec) {
                viewDecoder?.release()
                viewCodec = m.codec
                viewDecoder = VideoDecoder(
                    m.codec, m.width, m.height,
                    requestKeyframe = { c.requestKeyframe() },
                    onContentSize = { w, h ->
                        updateViewing { it.copy(width = w, height = h, showing = true) }
                    },
                ).also { viewSurface?.let(it::attach) }
            }
        }
        // The control decision is taken under the control's lock.
        val ask = synchronized(viewControl) { viewControl.onStatus(m.control, null) }
        val current = _state.value as? CastState.Viewing
            ?: CastState.Viewing(boardName, 0, 0, m.control)
        _state.value = current.copy(
            width = if (current.showing) current.width else m.width,
            height = if (current.showing) current.height else m.height,
            control = m.control,
            controller = if (m.control == "busy") (m.by ?: current.controller) else null,
            prompt = m.prompt,
            controlWanted = viewControl.wanted,
        )
        // The control request is sent outside both locks.
        if (ask) c.requestControl()
    }

    /** The board's answer about control of its screen. */
    internal fun handleControlStatus(m: ControlStatus) {
        val ask = synchronized(viewControl) { viewControl.onStatus(m.state, m.reason) }
        updateViewing {
            it.copy(control = m.state, controller = if (m.state == "busy") m.by else null,
                controlNote = m.reason, controlWanted = viewControl.wanted)
        }
        if (ask) client?.requestControl()
    }

    /** Edit the Viewing state only while we're still in it, so late callbacks
     *  don't bring Viewing back over the state that replaced it. */
    private fun updateViewing(f: (CastState.Viewing) -> CastState.Viewing) {
        (_state.value as? CastState.Viewing)?.let { _state.value = f(it) }
    }

    /** Bind or unbind the render Surface. */
    @Synchronized
    fun setViewSurface(surface: Surface?) {
        viewSurface = surface
        if (surface != null) viewDecoder?.attach(surface)
        else viewDecoder?.detach()
    }

    /** Ask the board for control. Null when there is no client. */
    fun requestControl(): Boolean? = client?.requestControl()

    /** Give control of the board back. Null when there is no client. */
    fun releaseControl(): Boolean? = client?.releaseControl()

    /** The user toggled wanting control: ask for it or release it. */
    fun setControlWanted(on: Boolean) {
        synchronized(viewControl) { viewControl.wanted = on }
        updateViewing { it.copy(controlWanted = on, controlNote = null) }
        client?.let { if (on) it.requestControl() else it.releaseControl() }
    }

    /** Send a touch to the board, only while control is granted. */
    fun sendBoardTouch(e: InputEvent) {
        // Touches are dropped unless the Viewing state says control is granted.
        val granted = (_state.value as? CastState.Viewing)?.control == "granted"
        if (granted) client?.sendInput(e)
    }

    private fun stopViewMedia() = synchronized(this) {
        viewDecoder?.release(); viewDecoder = null; viewCodec = null
    }

    /** The connection closed: stop everything and report the disconnect
     *  unless the state already says why. */
    internal fun handleClosed() {
        clearPause()
        stopMedia(); stopViewMedia()
        // The client closed itself, so it is dropped without calling close.
        client = null  // it closed itself; nothing left to close
        CastService.stop(appContext)
        // An existing failure reason or a deliberate Idle is not overwritten.
        if (_state.value !is CastState.Failed && _state.value !is CastState.Idle) {
            _state.value = CastState.Failed(appContext.getString(R.string.error_disconnected))
        }
    }

    /** How long a tile may be held for a phone that is not coming back. */
    private const val PAUSE_LIMIT_MS = 30 * 60_000L

    /** Re-check cadence while the screen is on but the keyguard is still up. */
    internal const val UNLOCK_CHECK_MS = 300L
}

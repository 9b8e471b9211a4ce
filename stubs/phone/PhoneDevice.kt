// Stands in for the phone as a device: Robolectric hosts the app's own activities, and this class
// does what a person does on the phone (tap, type, back, wait, answer the system's screens), then
// prints the texts on the screen and saves a picture of it. No app logic. Run by stubs/phone/run,
// not by mvn test.
package com.fenvinex.stubs.phone

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.Display
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import android.widget.TextView
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.fenvinex.app.DeviceInfo
import com.fenvinex.app.MainActivity
import com.fenvinex.app.ShareActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.WeakHashMap

/**
 * The phone. The steps come one a line from the file named by the system property phone.steps;
 * pictures go to phone.out. The steps:
 *   tap TEXT         taps what shows TEXT (or has it as description; else contains it)
 *   tap-icon LABEL   taps the round button above the label LABEL
 *   tap-switch LABEL taps the switch in the row of the label LABEL
 *   type TEXT        types TEXT into the focused field (the only field, when none has focus)
 *   back             presses the system back button
 *   wait N           waits N seconds
 *   until TEXT       waits until TEXT shows, at most 30 seconds
 *   consent [deny]   answers the system's screen-capture consent: start now, or cancel
 *   pick FILE...     answers the system's document picker with these files
 *   share FILE...    shares these files from another app into the app (its share target)
 *   touch X Y        a finger taps at (X, Y), in dp from the screen's top left
 *   drag X1 Y1 X2 Y2 a finger goes down at (X1, Y1), moves to (X2, Y2) and lifts
 *   notifications    prints the app's notifications
 *   tap-notification TEXT  taps the notification's button showing TEXT, else the notification
 *   power            the screen goes off and the phone locks; unlock: on and unlocked again
 *   rotate           the phone turns between portrait and landscape
 *   allow, deny      answer the system's permission request
 *   volume-up        the volume key: the media volume goes up, and a mute of it is lifted
 *   play-blocked N   for N seconds another app plays, the only thing playing, and does not let
 *                    its sound be captured
 * The system property phone.name names the phone (its device name setting).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w411dp-h891dp-hdpi",
    shadows = [PhoneMediaCodec::class, PhoneProjectionManager::class, PhoneProjection::class, PhoneAudioManager::class, PhoneSpeaker::class],
)
class PhoneDevice {
    private val app = RuntimeEnvironment.getApplication()
    private val out = File(System.getProperty("phone.out", "target/phone"))
    private val scenarios = ArrayList<ActivityScenario<Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    /** Screens of the system the app opened and that wait for an answer. */
    private val pending = ArrayList<Pair<Activity, ShadowActivity.IntentForResult>>()
    private val textures = WeakHashMap<TextureView, Unit>()
    /** The permission request showing, and the last one shown. */
    private var asking: Pair<Activity, ShadowActivity.PermissionsRequest>? = null
    private var asked: ShadowActivity.PermissionsRequest? = null
    private val captureIntent by lazy { app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent() }
    private var logsShown = 0
    private var shots = 0

    @Test
    fun run() {
        // Screen frames every 50 ms of the phone's clock, and that clock follows real time (settle):
        // not paused, Robolectric runs the next frame at once, so an endless animation never ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50))
        val steps = File(System.getProperty("phone.steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() }
        out.mkdirs()
        out.listFiles()?.filter { it.name.endsWith(".png") }?.forEach { it.delete() }
        System.setProperty(DeviceInfo.SCAN_TARGETS, System.getProperty("phone.scan", "127.0.0.1"))
        PhoneCodecs.install()
        PhoneSound.install()
        PhoneScreen.start()
        Robolectric.setupContentProvider(PhoneFilesProvider::class.java, PhoneFilesProvider.AUTHORITY)
        PhoneDownloads.dir = File(out, "Downloads")
        Robolectric.setupContentProvider(PhoneDownloads::class.java, MediaStore.AUTHORITY)
        System.getProperty("phone.name")?.let { Settings.Global.putString(app.contentResolver, "device_name", it) }

        if (steps.firstOrNull()?.startsWith("share ") != true) {
            println("== launch the app")
            launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name))
            settle(2000)
            show("launch")
        }
        for (step in steps) {
            println("== $step")
            val word = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").trim()
            when (word) {
                "tap" -> tap(rest, icon = false)
                "tap-icon" -> tap(rest, icon = true)
                "tap-switch" -> tapSwitch(rest)
                "type" -> type(rest)
                "back" -> back()
                "wait" -> settle((rest.toDouble() * 1000).toLong())
                "until" -> until(rest)
                "consent" -> answer(rest != "deny")
                "pick" -> pick(files(rest))
                "share" -> share(files(rest))
                "touch", "drag" -> finger(rest.split(Regex("\\s+")).map { it.toFloat() })
                "notifications" -> notifications()
                "tap-notification" -> tapNotification(rest)
                "power" -> screen(on = false)
                "unlock" -> screen(on = true)
                "rotate" -> rotate()
                "allow", "deny" -> permissions(word == "allow")
                "volume-up" -> volumeUp()
                "play-blocked" -> PhoneSound.playBlocked(rest.toDouble())
                else -> println("device: unknown step '$step'")
            }
            settle(1500)
            show(step)
        }
        scenarios.forEach { runCatching { it.close() } }
    }

    // ---- what the person does ----

    private fun tap(text: String, icon: Boolean) {
        val (window, node) = find(text) ?: return println("device: nothing on the screen shows '$text'")
        val b = node.boundsInWindow
        val y = if (icon) b.top - 30 * app.resources.displayMetrics.density else b.center.y
        touch(window, b.center.x, y)
    }

    private fun tapSwitch(label: String) {
        val (window, node) = find(label) ?: return println("device: nothing on the screen shows '$label'")
        val row = node.boundsInWindow
        val switch = nodes(merged = true).firstOrNull { (w, n) ->
            w === window && n.config.getOrNull(SemanticsProperties.ToggleableState) != null &&
                n.boundsInWindow.center.y in row.top..row.bottom
        } ?: return println("device: no switch next to '$label'")
        touch(window, switch.second.boundsInWindow.center.x, switch.second.boundsInWindow.center.y)
    }

    /** A finger down and up again at (x, y) of [window]. */
    private fun touch(window: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 60)) {
            val e = MotionEvent.obtain(t, at, action, x, y, 0)
            window.dispatchTouchEvent(e)
            e.recycle()
            settle(60)
        }
    }

    /** A tap at (x, y), or a drag from (x1, y1) to (x2, y2) in ten moves: dp on the screen. */
    private fun finger(dp: List<Float>) {
        val window = windows().lastOrNull() ?: return println("device: no window")
        val at = IntArray(2).also(window::getLocationOnScreen)
        val px = dp.mapIndexed { i, v -> v * app.resources.displayMetrics.density - at[i % 2] }
        if (px.size == 2) return touch(window, px[0], px[1])
        val t = SystemClock.uptimeMillis()
        for (i in 0..11) {
            val f = minOf(i, 10) / 10f
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, px[0] + (px[2] - px[0]) * f, px[1] + (px[3] - px[1]) * f, 0)
            window.dispatchTouchEvent(e)
            e.recycle()
            settle(30)
        }
    }

    private fun type(text: String) {
        val fields = nodes(merged = true).filter { SemanticsActions.SetText in it.second.config }
        val field = fields.lastOrNull { it.second.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.singleOrNull()?.also { (w, n) -> touch(w, n.boundsInWindow.center.x, n.boundsInWindow.center.y) }
            ?: return println("device: no focused field to type into (tap one first)")
        val node = field.second
        val insert = node.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null && node.config.getOrNull(SemanticsProperties.Focused) == true) insert(AnnotatedString(text))
        else {
            val now = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
            node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(now + text))
        }
    }

    /** The back key goes to the top window: a dialog over the activity, else the activity. */
    private fun back() {
        val view = windows().lastOrNull() ?: return println("device: no window")
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun until(text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (find(text) != null) return
            settle(250)
        }
        println("device: '$text' did not show within 30 s")
    }

    /** The screen-capture consent: "Start now" gives the projection, "Cancel" nothing. */
    private fun answer(allow: Boolean) {
        val p = pending.firstOrNull { it.second.intent.action != Intent.ACTION_OPEN_DOCUMENT }
            ?: return println("device: no screen-capture consent is showing")
        pending.remove(p)
        shadowOf(p.first).receiveResult(p.second.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (allow) Intent() else null)
    }

    /** The document picker answers with content links to the files. */
    private fun pick(files: List<File>) {
        val p = pending.firstOrNull { it.second.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            ?: return println("device: no document picker is showing")
        pending.remove(p)
        val data = Intent()
        val uris = files.map(PhoneFilesProvider::uriFor)
        if (uris.isNotEmpty()) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shadowOf(p.first).receiveResult(p.second.intent, if (files.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Another app's share sheet, with the app's share target picked. */
    private fun share(files: List<File>) {
        val uris = files.map(PhoneFilesProvider::uriFor)
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
        intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setClassName(app, ShareActivity::class.java.name)
        launch(intent)
    }

    /** The notifications the app shows now: each with the views of its custom layout, if any. */
    private fun shown() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { sbn ->
        val n = sbn.notification
        sbn to (n.bigContentView ?: n.contentView)?.apply(app, FrameLayout(app))?.let(::textViews).orEmpty()
    }

    private fun textViews(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun notifications() {
        val all = shown()
        if (all.isEmpty()) println("device: no notifications")
        for ((sbn, views) in all) {
            val n = sbn.notification
            val words = listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT)) +
                views.map { v -> v.text.toString() + (v.contentDescription?.let { " ($it)" } ?: "") }
            println("notification ${sbn.id}: " + words.joinToString(" | ") { it.toString().replace("\n", " / ") })
        }
    }

    /** Taps the button of a notification that shows [text] (or has it as description), else the
     *  notification that does; a tapped notification that cancels itself goes. */
    private fun tapNotification(text: String) {
        val all = shown()
        val button = all.flatMap { it.second }.let { views ->
            views.firstOrNull { it.text.toString() == text || it.contentDescription == text }
                ?: views.firstOrNull { it.isClickable && (it.text.contains(text, true) || it.contentDescription?.contains(text, true) == true) }
        }
        if (button != null && button.isClickable) { button.performClick(); return }
        val sbn = all.firstOrNull { (sbn, views) ->
            val e = sbn.notification.extras
            listOf(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_TEXT)).any { it?.contains(text, true) == true } ||
                views.any { it.text.contains(text, true) }
        }?.first ?: return println("device: no notification shows '$text'")
        sbn.notification.contentIntent?.send() ?: println("device: the notification does nothing when tapped")
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java).cancel(sbn.tag, sbn.id)
        }
    }

    /** The power key: the screen goes off and the phone locks, and Android ends the screen capture;
     *  or the screen comes on and the person unlocks the phone. */
    private fun screen(on: Boolean) {
        val display = app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        shadowOf(display).setState(if (on) Display.STATE_ON else Display.STATE_OFF)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        if (!on) { keyguard.setKeyguardLocked(true); keyguard.setIsDeviceLocked(true) }
        app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        // The app's window is stopped behind the lock, and comes back once unlocked.
        if (!on) scenarios.lastOrNull()?.moveToState(Lifecycle.State.CREATED)
        settle(500)
        if (on) {
            keyguard.setKeyguardLocked(false)
            keyguard.setIsDeviceLocked(false)
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            scenarios.lastOrNull()?.moveToState(Lifecycle.State.RESUMED)
        } else {
            PhoneProjection.live.toList().forEach { println("device: the lock ends the screen capture"); it.stop() }
        }
    }

    private fun volumeUp() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
        println("device: media volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)} of ${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
    }

    /** The phone turns: the display takes the other orientation, and Android makes the activity
     *  anew for it. */
    private fun rotate() {
        val land = app.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val turn = if (land) "+land" else "+port"
        RuntimeEnvironment.setQualifiers(turn)
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, turn)
        println("device: the phone turns to ${if (land) "landscape" else "portrait"}")
        upAnew { scenarios.lastOrNull()?.recreate() }
    }

    /** Answers the system's permission request. */
    private fun permissions(allow: Boolean) {
        val (activity, ask) = asking ?: return println("device: no permission request is showing")
        asking = null
        if (allow) shadowOf(app).grantPermissions(*ask.requestedPermissions)
        val results = IntArray(ask.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results)
    }

    private fun files(rest: String) = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { File(it).absoluteFile }
        .onEach { if (!it.isFile) println("device: no file $it") }.filter { it.isFile }

    // ---- the device's part while time passes ----

    private fun launch(intent: Intent) = upAnew { scenarios += ActivityScenario.launch<Activity>(intent) }

    /** Brings an activity up, by a launch or a recreation. */
    private fun upAnew(bringUp: () -> Unit) {
        // Either waits for the first frame, which a paused Choreographer only draws when the
        // clock moves.
        ShadowChoreographer.setPaused(false)
        try {
            bringUp()
        } catch (e: NullPointerException) {
            // Robolectric's last step of either, giving the window focus, fails this way with
            // a second activity about; the activity is up by then.
            if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
        }
        ShadowChoreographer.setPaused(true)
    }

    /** Runs the main thread for [ms] of real time, with the board talking on other threads. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        do {
            hostServices()
            giveSurfaces()
            collectSystemScreens()
            resumeUncovered()
            showLogs()
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            } catch (e: NullPointerException) {
                // Robolectric's last step of a recreation, giving the new window focus, fails
                // this way with a second activity about; the activity is up by then.
                if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
            }
            last = now
        } while (now < end)
    }

    /** Android runs the services the app starts and stops. */
    private fun hostServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, 2)
            else {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                println("device: service ${cls.simpleName} started")
            }
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            val name = intent.component?.className ?: continue
            services.remove(name)?.let { it.destroy(); println("device: service ${name.substringAfterLast('.')} stopped") }
        }
    }

    /** A TextureView gets its surface from the phone's compositor once it is laid out. */
    private fun giveSurfaces() {
        val root = topActivity()?.window?.decorView ?: return
        fun walk(v: View) {
            if (v is TextureView && v.width > 0 && v.height > 0 && v !in textures) {
                val listener = v.surfaceTextureListener ?: return
                textures[v] = Unit
                listener.onSurfaceTextureAvailable(SurfaceTexture(false), v.width, v.height)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    private fun collectSystemScreens() {
        val top = topActivity() ?: return
        while (true) {
            val started = shadowOf(top).nextStartedActivityForResult ?: break
            val what = when {
                started.intent.action == Intent.ACTION_OPEN_DOCUMENT -> "document picker (answer: pick FILE...)"
                started.intent.filterEquals(captureIntent) -> "screen-capture consent (answer: consent, or consent deny)"
                else -> continue // a permission request (answered below), or a plain start (told below)
            }
            pending += top to started
            println("device: the system shows the $what")
        }
        val ask = shadowOf(top).lastRequestedPermission
        if (ask != null && ask !== asked) {
            asked = ask
            asking = top to ask
            println("device: the system asks to allow ${ask.requestedPermissions.joinToString { it.substringAfterLast('.') }} (answer: allow, or deny)")
        }
        // What the app opens outside itself (another app, a settings page) is only told.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (pending.any { it.second.intent === intent } || intent.component?.packageName == app.packageName ||
                intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            println("device: the app opens ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}".trimEnd())
        }
    }

    /** When the top activity finishes, the one under it is on top again. */
    private fun resumeUncovered() {
        while (scenarios.size > 1) {
            val last = scenarios.last()
            var finishing = last.state == androidx.lifecycle.Lifecycle.State.DESTROYED
            if (!finishing) last.onActivity { finishing = it.isFinishing }
            if (!finishing) return
            // Android destroys a finished activity.
            runCatching { last.close() }
            scenarios.removeAt(scenarios.size - 1)
        }
    }

    private fun showLogs() {
        val logs = ShadowLog.getLogs()
        for (i in logsShown until logs.size) {
            val l = logs[i]
            if (l.tag.startsWith("FenviNex") || System.getProperty("phone.logs") != null) println("log: ${l.tag}: ${l.msg}" + (l.throwable?.let { " ($it)" } ?: ""))
        }
        logsShown = logs.size
    }

    // ---- what the screen shows ----

    /** Activities in the order they came up; a recreated one comes up anew. */
    private val order = ArrayList<Activity>()

    /** The activity on top: the last one to come up that is resumed and not finishing. */
    private fun topActivity(): Activity? {
        val resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        resumed.filter { it !in order }.forEach { order += it }
        order.retainAll(resumed.toSet())
        return order.lastOrNull { !it.isFinishing }
    }

    private fun activityOf(v: View): Activity? {
        var c = v.context
        while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
        return null
    }

    /** The top activity's windows, bottom first: the activity, then its dialogs and popups. */
    private fun windows(): List<View> {
        val top = topActivity() ?: return emptyList()
        return WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && ownerOf(it) === top }
    }

    /** A window's activity: a decor view's context is not the activity, its content's is. */
    private fun ownerOf(v: View): Activity? {
        activityOf(v)?.let { return it }
        if (v is ViewGroup) for (i in 0 until v.childCount) ownerOf(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The semantics nodes of the top activity's windows, each with its window; top window last. */
    private fun nodes(merged: Boolean): List<Pair<View, SemanticsNode>> {
        val found = ArrayList<Pair<View, SemanticsNode>>()
        fun add(window: View, n: SemanticsNode) { found += window to n; n.children.forEach { add(window, it) } }
        fun walk(window: View, v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewRootForTest) add(window, if (merged) v.semanticsOwner.rootSemanticsNode else v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(window, v.getChildAt(i))
        }
        for (w in windows()) walk(w, w)
        return found
    }

    private fun words(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The node showing [text], in the top-most window that has one: exact first, else containing it. */
    private fun find(text: String): Pair<View, SemanticsNode>? {
        val all = nodes(merged = true).filter { it.second.boundsInWindow.width > 0 }.asReversed()
        return all.firstOrNull { (_, n) -> words(n).any { it == text } }
            ?: all.firstOrNull { (_, n) -> words(n).any { it.contains(text, ignoreCase = true) } }
    }

    /** Prints the texts of the top windows and saves their picture. */
    private fun show(step: String) {
        val lines = ArrayList<String>()
        for ((_, n) in nodes(merged = false)) {
            val c = n.config
            c.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
                ?: c.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "($it)" }
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { lines += "<switch ${it.name.lowercase()}>" }
        }
        println("screen:")
        lines.forEach { println("  $it") }
        val window = topActivity()?.window ?: return
        val decor = window.decorView
        if (decor.width == 0) return
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        if (result != PixelCopy.SUCCESS) return println("device: no picture ($result)")
        // Dialogs and popups are windows of their own: drawn over the activity's picture.
        val canvas = Canvas(bmp)
        for (v in windows().filter { it !== decor }) runCatching {
            val at = IntArray(2).also(v::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        val name = String.format(java.util.Locale.ROOT, "%02d-%s.png", ++shots, step.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40))
        val file = File(out, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $file")
    }
}

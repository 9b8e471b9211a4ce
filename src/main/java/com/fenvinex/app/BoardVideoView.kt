package com.fenvinex.app

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import android.widget.FrameLayout

import com.fenvinex.media.TouchMapper
import com.fenvinex.protocol.InputEvent

import kotlin.math.min

/**
 * The board's video preview.
 *  - default: touches zoom and pan the picture locally.
 *  - "touch to board" on: touches go to the board through a [TouchRouter]; only while the
 *    router is in its local mode do the fingers zoom and pan the picture.
 */
class BoardVideoView(
    context: Context,
    private val onSurface: (Surface?) -> Unit,
) : FrameLayout(context) {

    private val texture = TextureView(context)
    // Classifies the fingers and routes board touches to onBoardTouch.
    private val router = TouchRouter(ViewConfiguration.get(context).scaledTouchSlop.toFloat()) { onBoardTouch?.invoke(it) }
    /**
     * Posted 70 ms after the first finger lands. A second finger, a lift or a cancel removes it.
     * If it runs, the router's timeout() hears that the finger stayed down alone.
     */
    private val holdEnd = Runnable { router.timeout() }

    /** Receives the touches routed to the board. Unset → dropped. */
    var onBoardTouch: ((InputEvent) -> Unit)? = null

    /**
     * The board's frame size. Until set it is 1920×1080; non-positive or unchanged sizes
     * are ignored.
     */
    fun setContentSize(w: Int, h: Int) {
        // Zero sizes would make the fit scale in onMeasure and onLayout infinite, so they are
        // dropped.
        if (w <= 0 || h <= 0 || (w == contentW && h == contentH)) return
        contentW = w
        contentH = h
        requestLayout()
    }

    /**
     * These defaults keep the fit scale finite for layouts that run before any setContentSize
     * call.
     */
    var contentW = 1920; private set
    var contentH = 1080; private set

    /** Whether touches go to the board instead of zooming the picture. */
    var touchToBoard = false
        set(value) {
            if (field == value) return
            router.stop()                // drop any open gesture
            // A hold timeout still pending must not fire into the gesture state of the new mode.
            removeCallbacks(holdEnd)
            field = value
        }

    // base layout of the frame inside the view (letterboxed to fit)
    private var baseLeft = 0f
    private var baseTop = 0f
    private var baseW = 1f
    private var baseH = 1f

    // zoom + pan (applied as a view transform on top of the base layout)
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f

    /**
     * NaN means there is no previous centroid. The next move only records one, so a change in
     * finger count does not make the picture jump.
     */
    private var focusX = Float.NaN
    private var focusY = Float.NaN

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Zoom stays in 1..MAX_ZOOM. At 1 the whole frame is visible.
            val newZoom = (zoom * d.scaleFactor).coerceIn(1f, MAX_ZOOM)
            zoomAround(d.focusX, d.focusY, newZoom)
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dx/dy are the distance scrolled since the last event, so subtracting them makes the
            // picture follow the finger.
            panX -= dx; panY -= dy; apply(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles between 1× and 2.5× around the tapped point.
            zoomAround(e.x, e.y, if (zoom > 1f) 1f else 2.5f); return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        texture.pivotX = 0f; texture.pivotY = 0f   // scale/translate from the top-left of the base layout
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                val s = Surface(st); onSurface(s); surface = s
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // The consumer is told first, so it stops using the surface before it is released.
                onSurface(null); surface?.release(); surface = null; return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // The size here is a placeholder. onMeasure and onLayout give the texture its real size.
        addView(texture, LayoutParams(1, 1))
    }

    private var surface: Surface? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // pre-size the texture to the base frame; layout() refines it (and applies the transform)
        val s = min(measuredWidth / contentW.toFloat(), measuredHeight / contentH.toFloat())
        texture.measure(
            MeasureSpec.makeMeasureSpec((contentW * s).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((contentH * s).toInt(), MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val vw = (r - l).toFloat()
        val vh = (b - t).toFloat()
        val s = min(vw / contentW, vh / contentH)          // fit the whole frame, letterbox the rest
        baseW = contentW * s; baseH = contentH * s
        baseLeft = (vw - baseW) / 2f; baseTop = (vh - baseH) / 2f
        // The texture always sits at 0,0. Its on-screen position comes from the translation set in
        // apply().
        texture.layout(0, 0, baseW.toInt(), baseH.toInt())
        apply()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (touchToBoard) {            // a real touch screen for the board
            controlTouch(e)
            return true
        }
        scaler.onTouchEvent(e)
        if (!scaler.isInProgress) gestures.onTouchEvent(e)   // no panning while a pinch is in progress
        return true
    }

    /**
     * "Touch to board": in the router's local mode the fingers zoom and pan the picture;
     * otherwise each touch is mapped onto the board and handed to the [TouchRouter].
     * A first finger that stays down is reported to the router through [holdEnd].
     */
    private fun controlTouch(e: MotionEvent) {
        // This is read once, before the router is called, so a mode change made during this event
        // takes effect from the next event.
        val zoomingOnly = router.mode == TouchRouter.Mode.LOCAL
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN         -> {
                toBoardEvent(e)?.let { router.down(it, e.x, e.y) }
                removeCallbacks(holdEnd); postDelayed(holdEnd, TouchRouter.HOLD_MS)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                removeCallbacks(holdEnd)
                if (!zoomingOnly) router.secondFinger()   // tell the router a second finger is down
                // The scaler sees the second finger in both modes, so a pinch can follow once the
                // router switches to local.
                scaler.onTouchEvent(e)
                focusX = Float.NaN
            }
            MotionEvent.ACTION_MOVE         -> {
                if (zoomingOnly) { scaler.onTouchEvent(e); panWithFingers(e) }
                else toBoardEvent(e)?.let { router.move(it, e.x, e.y) }
            }
            MotionEvent.ACTION_POINTER_UP   -> if (zoomingOnly) { scaler.onTouchEvent(e); focusX = Float.NaN }
            MotionEvent.ACTION_UP           -> {
                removeCallbacks(holdEnd)
                if (zoomingOnly) { scaler.onTouchEvent(e); router.stop() }
                else toBoardEvent(e)?.let { router.up(it) } ?: router.stop()
                focusX = Float.NaN
            }
            MotionEvent.ACTION_CANCEL       -> {
                removeCallbacks(holdEnd)
                if (zoomingOnly) { scaler.onTouchEvent(e); router.stop() }
                else toBoardEvent(e)?.let { router.cancel(it) } ?: router.stop()
                focusX = Float.NaN
            }
        }
    }

    /** Maps a view-space touch onto the board through the picture's current origin and scaled size. */
    private fun toBoardEvent(e: MotionEvent): InputEvent? = TouchMapper.toInputEvent(
        e,
        pictureOrigin().first, pictureOrigin().second,
        baseW * zoom, baseH * zoom,
    )

    /** Pan by the movement of the fingers' centroid. */
    private fun panWithFingers(e: MotionEvent) {
        var sx = 0f; var sy = 0f
        for (i in 0 until e.pointerCount) { sx += e.getX(i); sy += e.getY(i) }
        val cx = sx / e.pointerCount; val cy = sy / e.pointerCount
        // After a reset the first move only records the centroid.
        if (!focusX.isNaN()) { panX += cx - focusX; panY += cy - focusY; apply() }
        focusX = cx; focusY = cy
    }

    /** Keep the point under (fx, fy) fixed while changing the zoom. */
    private fun zoomAround(fx: Float, fy: Float, newZoom: Float) {
        val (cLeft, cTop) = pictureOrigin()
        val rx = (fx - cLeft) / (baseW * zoom)     // where in the frame the focal point sits (0..1)
        val ry = (fy - cTop) / (baseH * zoom)
        zoom = newZoom
        // For example, with base 1000 wide at 0, zoom 1→2 and fx 500: rx = 0.5, panX = 500 − 1000
        // = −500, so fx still maps to (500+500)/2000 = 0.5.
        panX = fx - baseLeft - rx * baseW * zoom
        panY = fy - baseTop - ry * baseH * zoom
        apply()
    }

    /** Where the frame's top-left corner is on screen. */
    private fun pictureOrigin(): Pair<Float, Float> = Pair(baseLeft + panX, baseTop + panY)

    private fun apply() {
        val scaledW = baseW * zoom
        val scaledH = baseH * zoom
        // Every zoom or pan change passes through here, so the picture never leaves a gap at an
        // edge.
        panX = clampPan(panX, baseLeft, scaledW, width.toFloat())
        panY = clampPan(panY, baseTop, scaledH, height.toFloat())
        texture.scaleX = zoom; texture.scaleY = zoom
        texture.translationX = baseLeft + panX
        texture.translationY = baseTop + panY
    }

    /**
     * At zoom 1 the result is 0, because the base layout is already centred. When wider than the
     * view, the frame edge stays within viewSize−scaled..0.
     */
    private fun clampPan(pan: Float, base: Float, scaled: Float, viewSize: Float): Float =
        if (scaled <= viewSize) (viewSize - scaled) / 2f - base          // centred when smaller than view
        else (pan + base).coerceIn(viewSize - scaled, 0f) - base         // else keep it on screen

    private companion object {
        const val MAX_ZOOM = 5f
    }
}

package com.evlavo.mfstream.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Moves a mouse cursor around the web UI with the D-pad (hold = accelerates). It dispatches real
 * touch, hover and scroll events at the cursor, so hover effects and tap targets fire naturally.
 * Pushing against the top edge scrolls up; once the page is at the top (or after a longer hold)
 * [onLeaveTop] is invoked.
 */
class RemotePointer(
    private val web: WebView,
    private val cursor: PointerView,
) {
    var onLeaveTop: (() -> Unit)? = null

    private val ui = Handler(Looper.getMainLooper())
    private val d = web.resources.displayMetrics.density          // display density
    private val frameMs = 16L
    private val fastPx = 20.0f * d       // top speed (device px per frame)
    private val slowPx = 3.0f * d        // speed at the first frame of a hold
    private val rampPx = 0.35f * d       // speed added each frame of a hold
    private val edgeGrace = 15
    private val leaveFrames = 70         // ~1.1 s at the top before you leave (deliberate pause)
    // Wheel notches per synthesized scroll step.
    private val notchStep = 0.6f

    private var running = false
    private var dirX = 0
    private var dirY = 0
    private var speed = 0f
    private var topFrames = 0
    private var placed = false
    private var pressed = false
    private var pressTime = 0L

    val isVisible get() = cursor.visibility == View.VISIBLE

    fun show() {
        if (isVisible) return
        cursor.visibility = View.VISIBLE
        // place() runs only once, so a later show() keeps the cursor where it was last left.
        place()
        // Let the page know a pointer entered at the cursor position.
        hover(MotionEvent.ACTION_HOVER_ENTER)
    }

    fun hide() {
        if (!isVisible) return
        // A held click is released first, so the page gets ACTION_UP and is not left with a
        // pointer stuck down.
        release(); stop()
        hover(MotionEvent.ACTION_HOVER_EXIT)
        cursor.visibility = View.GONE
    }

    // Park the cursor horizontally centered in the upper third of the view. The view's layout
    // size may not be known yet, so retry later until it is.
    private fun place() {
        if (placed) return
        if (cursor.width == 0 || cursor.height == 0) { cursor.post { place() }; return }
        cursor.moveTo(cursor.width / 2f, cursor.height / 3f)
        placed = true
    }

    /** Returns true if the key was consumed. Motion loop keeps running across repeats until release. */
    fun onKey(e: KeyEvent): Boolean {
        if (!isVisible) return false
        val down = e.action == KeyEvent.ACTION_DOWN
        when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,   // click: pointer-down, hold to drag, up to drop
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_NUMPAD_ENTER -> { if (down) press() else release(); return true }
            // A key-up clears the axis only if it still holds this key's direction. Releasing UP
            // after DOWN was pressed keeps moving down.
            KeyEvent.KEYCODE_DPAD_UP    -> { if (down) dirY = -1 else if (dirY == -1) dirY = 0 }
            KeyEvent.KEYCODE_DPAD_DOWN  -> { if (down) dirY =  1 else if (dirY ==  1) dirY = 0 }
            KeyEvent.KEYCODE_DPAD_LEFT  -> { if (down) dirX = -1 else if (dirX == -1) dirX = 0 }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (down) dirX =  1 else if (dirX ==  1) dirX = 0 }
            else -> return false
        }
        if (dirX == 0 && dirY == 0) stop() else start()
        return true
    }

    /** Press the click: sends ACTION_DOWN and keeps the pointer held down until the click key is
        released, so moving meanwhile drags. */
    private fun press() {
        if (pressed) return
        // pressTime is the downTime for every touch event from ACTION_DOWN through ACTION_UP, so
        // they form one gesture.
        pressed = true; pressTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN)
    }
    private fun release() {
        if (!pressed) return
        pressed = false
        touch(MotionEvent.ACTION_UP)
    }

    private fun start() {
        if (running) return
        running = true
        // The first step adds rampPx. At density 2 it moves 6.7 px and reaches the 40 px cap after
        // about 49 frames, roughly 0.8 s.
        speed = slowPx
        ui.post(frame)
    }

    private fun stop() {
        running = false
        ui.removeCallbacks(frame)
        speed = 0f; topFrames = 0
    }

    private val frame = object : Runnable {
        override fun run() {
            step()
            // stop() also removes any queued frame, so a stopped loop never runs again.
            if (running) ui.postDelayed(this, frameMs)
        }
    }

    private fun step() {
        val vw = cursor.width.toFloat();  val vh = cursor.height.toFloat()
        // Before layout the frame is skipped, but the loop keeps running.
        if (vw <= 0 || vh <= 0) return

        // Accelerate while held (capped at fast), then move + clamp.
        speed = (speed + rampPx).coerceAtMost(fastPx)
        var nx = cursor.px + dirX * speed
        var ny = cursor.py + dirY * speed

        // Left/right/bottom edges: scroll instead of driving off-screen.
        if (nx < 0f) { scroll(-1f, 0f); nx = 0f }
        if (nx > vw - 1f) { scroll(1f, 0f); nx = vw - 1f }
        if (ny > vh - 1f) { scroll(0f, 1f); ny = vh - 1f }

        // Top edge: scroll up; after a short grace at the page top (or a longer hold) hand off.
        if (ny < 0f) {
            topFrames++
            val atTop = web.scrollY <= 0
            // Leaving needs more than 15 frames at the edge. If the page can still scroll up, it
            // needs more than 70 frames instead.
            if (topFrames > edgeGrace && (atTop || topFrames > leaveFrames)) {
                // Returning here skips the move and hover after the handoff.
                stop(); onLeaveTop?.invoke(); return
            }
            if (!atTop) scroll(0f, -1f)
            ny = 0f
        } else topFrames = 0

        cursor.moveTo(nx, ny)
        if (pressed) touch(MotionEvent.ACTION_MOVE)   // drag: keep the held pointer following
        else hover(MotionEvent.ACTION_HOVER_MOVE)     // otherwise hover only
    }

    // ---- event dispatch ----------------------------------------------------------------------

    // Held/dragging pointer (used only when you've pressed to grab something).
    private fun touch(action: Int) {
        val ev = event(action, pressTime, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.TOOL_TYPE_FINGER, 0)
        web.dispatchTouchEvent(ev); ev.recycle()
    }

    private fun hover(action: Int) {
        val ev = event(action, 0, InputDevice.SOURCE_MOUSE, MotionEvent.TOOL_TYPE_MOUSE, 0)
        web.onHoverEvent(ev); ev.recycle()
    }

    /** Wheel-scroll at the cursor; if the web view doesn't take the event, scroll it directly. */
    private fun scroll(fx: Float, fy: Float) {
        val ev = event(MotionEvent.ACTION_SCROLL, 0, InputDevice.SOURCE_MOUSE, MotionEvent.TOOL_TYPE_MOUSE, 0) {
            setAxisValue(MotionEvent.AXIS_HSCROLL, fx * notchStep)
            // The sign is flipped because a positive AXIS_VSCROLL means scroll up. A step down
            // with fy = 1 sends -0.6.
            setAxisValue(MotionEvent.AXIS_VSCROLL, -fy * notchStep)
        }
        val handled = web.dispatchGenericMotionEvent(ev)
        ev.recycle()
        if (!handled) {                       // page didn't consume → nudge it
            // The fallback moves 24 dp per step, which is 48 px at density 2.
            val px = (fx * 24f * d).toInt(); val py = (fy * 24f * d).toInt()
            web.scrollBy(px, py)
        }
    }

    private fun event(
        action: Int, downTime: Long, source: Int, tool: Int, buttons: Int,
        axes: (MotionEvent.PointerCoords.() -> Unit)? = null,
    ): MotionEvent {
        val now = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            x = cursor.px; y = cursor.py; pressure = 1f; size = 1f; axes?.invoke(this)
        })
        // A downTime of 0 means "no gesture", so the event's own time is used.
        return MotionEvent.obtain(
            if (downTime > 0) downTime else now, now, action, 1,
            props, coords, 0, buttons, 1f, 1f, 0, 0, source, 0
        )
    }
}

/*
 * Turns raw MotionEvents into the five companion codes sent to NativeBridge.onMenuTouchEvent. A
 * down sends ACTION_DOWN, and moves are ACTION_MOVE until the finger passes touch slop from the
 * down point, then ACTION_SCROLL_DELTA. A tap release calls onCleanTapCheck, then ACTION_UP. A
 * drag release sends ACTION_CANCEL and may start an OverScroller fling. Per-frame Y deltas from
 * the fling are pushed from a Choreographer callback until the fling ends, or a new down or cancel
 * stops it.
 */
package com.valvozo.godhand.ui

import android.content.Context
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.OverScroller
import com.valvozo.godhand.NativeBridge
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Handles Android MotionEvent from the overlay View and forwards them to the native menu via NativeBridge.
 * Implements physics-based Fling/Inertia scrolling.
 */
class MenuTouchHandler(context: Context) {

    /**
     * lastX/lastY also serve as the coordinates reported with every fling delta.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var isDragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // Momentum / Fling logic
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
    private var velocityTracker: VelocityTracker? = null
    private val scroller = OverScroller(context)
    private var isFlingActive = false
    /**
     * Scroller Y from the previous frame; the fling starts at 0, so each frame sends currY minus
     * this value.
     */
    private var lastFlingY = 0
    /**
     * -1 means no pointer is being tracked.
     */
    private var activePointerId = -1

    /**
     * Callback invoked with the release position when a touch ends as a tap (no drag).
     */
    var onCleanTapCheck: ((x: Float, y: Float) -> Unit)? = null

    /**
     * Reposts itself each frame while the scroller runs; the isFlingActive check ends the loop
     * even if a frame was already queued when stopFling ran.
     */
    private val flingCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!isFlingActive) return
            if (scroller.computeScrollOffset()) {
                val newY = scroller.currY
                val dy = (newY - lastFlingY).toFloat()
                lastFlingY = newY
                // Example: currY 120 after 100 sends dy 20; zero-change frames send nothing.
                if (abs(dy) > 0.01f) {
                    NativeBridge.onMenuTouchEvent(ACTION_SCROLL_DELTA, lastX, lastY, 0f, dy)
                }
                Choreographer.getInstance().postFrameCallback(this)
            } else {
                isFlingActive = false
            }
        }
    }

    /**
     * Aborts any active fling scrolling.
     */
    fun stopFling() {
        if (isFlingActive) {
            isFlingActive = false
            scroller.abortAnimation()
            Choreographer.getInstance().removeFrameCallback(flingCallback)
        }
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Obtained lazily after each recycle and fed every event, including the down, so velocity
        // covers the whole gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)
        val action = event.actionMasked

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                stopFling()
                activePointerId = event.getPointerId(0)
                downX = event.x
                downY = event.y
                lastX = downX
                lastY = downY
                isDragging = false

                NativeBridge.onMenuTouchEvent(ACTION_DOWN, downX, downY, 0f, 0f)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                // Events lacking the tracked pointer are not consumed.
                if (pointerIndex < 0) return false
                val x = event.getX(pointerIndex)
                val y = event.getY(pointerIndex)
                val dx = x - lastX
                val dy = y - lastY

                if (!isDragging) {
                    // Measured from the down point, not the last event; with slop 16, a move of
                    // (10,14) gives about 17.2 and starts dragging, which then lasts until up or
                    // cancel.
                    val dist = hypot((x - downX).toDouble(), (y - downY).toDouble()).toFloat()
                    if (dist > touchSlop) {
                        isDragging = true
                    }
                }

                if (isDragging) {
                    NativeBridge.onMenuTouchEvent(ACTION_SCROLL_DELTA, x, y, dx, dy)
                } else {
                    NativeBridge.onMenuTouchEvent(ACTION_MOVE, x, y, dx, dy)
                }
                lastX = x
                lastY = y
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                if (pointerId == activePointerId) {
                    // Tracking hands over to the remaining finger, index 1 if index 0 lifted, else
                    // index 0, and lastX/lastY are reset so the next move does not jump.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    activePointerId = event.getPointerId(newPointerIndex)
                    lastX = event.getX(newPointerIndex)
                    lastY = event.getY(newPointerIndex)
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                val x = if (pointerIndex >= 0) event.getX(pointerIndex) else lastX
                val y = if (pointerIndex >= 0) event.getY(pointerIndex) else lastY

                if (isDragging) {
                    // Total horizontal travel; past twice the slop, half of it is sent once as dx,
                    // for example slop 16 and hs 40 sends dx 20.
                    val hs = x - downX
                    if (abs(hs) > touchSlop * 2f) {
                        NativeBridge.onMenuTouchEvent(ACTION_SCROLL_DELTA, x, y, hs * 0.5f, 0f)
                    }

                    // Pixels per second, clamped to the system maximum fling velocity.
                    velocityTracker?.computeCurrentVelocity(1000, maxFlingVelocity)
                    val velocityY = velocityTracker?.getYVelocity(activePointerId) ?: 0f

                    if (abs(velocityY) >= minFlingVelocity) {
                        lastFlingY = 0
                        isFlingActive = true
                        // X stays 0 and Y is bounded at ±50000 px, so a single fling's travel is
                        // capped there.
                        scroller.fling(
                            0, 0,
                            0, velocityY.toInt(),
                            0, 0,
                            -50000, 50000
                        )
                        Choreographer.getInstance().postFrameCallback(flingCallback)
                    }
                    // A drag always ends with ACTION_CANCEL, never ACTION_UP; fling deltas may
                    // still follow afterwards.
                    NativeBridge.onMenuTouchEvent(ACTION_CANCEL, x, y, 0f, 0f)
                } else {
                    // The tap callback runs before ACTION_UP is sent.
                    onCleanTapCheck?.invoke(x, y)
                    NativeBridge.onMenuTouchEvent(ACTION_UP, x, y, 0f, 0f)
                }

                velocityTracker?.recycle()
                velocityTracker = null
                activePointerId = -1
                isDragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // The cancel is sent before the fling is stopped.
                NativeBridge.onMenuTouchEvent(ACTION_CANCEL, lastX, lastY, 0f, 0f)
                stopFling()
                velocityTracker?.recycle()
                velocityTracker = null
                activePointerId = -1
                isDragging = false
                return true
            }
        }
        // Other actions, such as a second pointer going down, are not consumed, though they were
        // already added to the tracker.
        return false
    }

    /**
     * Integer codes passed as the first argument of onMenuTouchEvent; changing a value changes
     * what NativeBridge receives.
     */
    companion object {
        const val ACTION_DOWN = 0
        const val ACTION_MOVE = 1
        const val ACTION_UP = 2
        const val ACTION_CANCEL = 3
        const val ACTION_SCROLL_DELTA = 4
    }
}

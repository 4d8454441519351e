package com.valvozo.godhand.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.valvozo.godhand.HapticController
import com.valvozo.godhand.NativeBridge
import com.valvozo.godhand.SettingsRepository
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The on-screen PS2 pad drawn over the game surface. Presses and stick moves go to
 * NativeBridge.updatePadState; while the engine shows a menu, touches go to a MenuTouchHandler.
 */
class TouchControllerOverlay(context: Context) : View(context) {

    var hapticController: HapticController? = null
    var onExitClicked: (() -> Unit)? = null
    var onSettingsClicked: (() -> Unit)? = null
    var onQuickSaveClicked: (() -> Unit)? = null
    var onQuickLoadClicked: (() -> Unit)? = null
    var onBackTriggered: (() -> Unit)? = null
    var onSaveEditLayout: ((Map<String, SettingsRepository.ButtonLayout>) -> Unit)? = null

    var isMenuTouchActive = false
        set(value) {
            if (field != value) {
                field = value
                releaseAll()
                postInvalidate()
            }
        }
    var isCutsceneTouchActive = false
    var showTouchControls = true
        set(value) {
            if (field != value) {
                field = value
                releaseAll()
                invalidate()
            }
        }
    var isEditMode = false
        private set

    private enum class Kind { BUTTON, STICK, DODGE, SYSTEM, MENU_ONLY, EDIT }

    private class Control(val id: String, val label: String, val kind: Kind, val mask: Int,
                          val defX: Float, val defY: Float, val sizeDp: Float) {
        var x = defX
        var y = defY
        var scale = 1f
    }

    private val controls = listOf(
        Control("TRIANGLE", "△", Kind.BUTTON, 4096, 0.88f, 0.48f, 30f),
        Control("CIRCLE", "○", Kind.BUTTON, 8192, 0.95f, 0.62f, 30f),
        Control("CROSS", "✕", Kind.BUTTON, 16384, 0.88f, 0.76f, 30f),
        Control("SQUARE", "□", Kind.BUTTON, 32768, 0.81f, 0.62f, 30f),
        Control("L1", "L1", Kind.BUTTON, 1024, 0.06f, 0.22f, 26f),
        Control("L2", "L2", Kind.BUTTON, 256, 0.06f, 0.08f, 26f),
        Control("R1", "R1", Kind.BUTTON, 2048, 0.94f, 0.22f, 26f),
        Control("R2", "R2", Kind.BUTTON, 512, 0.94f, 0.08f, 26f),
        Control("DPAD_UP", "▲", Kind.BUTTON, 16, 0.15f, 0.36f, 26f),
        Control("DPAD_DOWN", "▼", Kind.BUTTON, 64, 0.15f, 0.58f, 26f),
        Control("DPAD_LEFT", "◀", Kind.BUTTON, 128, 0.08f, 0.47f, 26f),
        Control("DPAD_RIGHT", "▶", Kind.BUTTON, 32, 0.22f, 0.47f, 26f),
        Control("SELECT", "SELECT", Kind.BUTTON, 1, 0.42f, 0.92f, 20f),
        Control("START", "START", Kind.BUTTON, 8, 0.58f, 0.92f, 20f),
        Control("STICK", "L", Kind.STICK, 0, 0.22f, 0.80f, 56f),
        Control("RIGHT_STICK", "R", Kind.STICK, 0, 0.70f, 0.80f, 48f),
        Control("DODGE_UP", "⇑", Kind.DODGE, 0, 0.70f, 0.36f, 20f),
        Control("DODGE_DOWN", "⇓", Kind.DODGE, 0, 0.70f, 0.56f, 20f),
        Control("DODGE_LEFT", "⇐", Kind.DODGE, 0, 0.65f, 0.46f, 20f),
        Control("DODGE_RIGHT", "⇒", Kind.DODGE, 0, 0.75f, 0.46f, 20f),
        Control("MENU", "MENU", Kind.SYSTEM, 0, 0.36f, 0.07f, 20f),
        Control("SETTINGS", "⚙", Kind.SYSTEM, 0, 0.46f, 0.07f, 20f),
        Control("QUICK_SAVE", "SAVE", Kind.SYSTEM, 0, 0.56f, 0.07f, 20f),
        Control("QUICK_LOAD", "LOAD", Kind.SYSTEM, 0, 0.66f, 0.07f, 20f),
        Control("BACK", "BACK", Kind.MENU_ONLY, 0, 0.06f, 0.92f, 24f),
        Control("DONE", "DONE", Kind.EDIT, 0, 0.42f, 0.50f, 28f),
        Control("CANCEL", "CANCEL", Kind.EDIT, 0, 0.58f, 0.50f, 28f)
    )
    private val byId = controls.associateBy { it.id }

    private val textures = CustomTouchTextureManager(context)
    private val menuTouchHandler = MenuTouchHandler(context)
    private val density = context.resources.displayMetrics.density

    private var opacity = 0.75f
    private var leftSticky = true
    private var rightSticky = true
    private var dodgeMode = 0
    private var fpsOverlayMode = 0
    private var showDebugBoxes = false
    private var hitboxes = emptyList<SettingsRepository.HitboxOverrideData>()
    private var savedLayout = emptyMap<String, SettingsRepository.ButtonLayout>()

    // Pad state: pressed buttons by pointer, sticks by pointer, and the axes sent last.
    private val pointerButton = HashMap<Int, Control>()
    private val pointerStick = HashMap<Int, Control>()
    private var lx = 0f
    private var ly = 0f
    private var rx = 0f
    private var ry = 0f
    private var dodgeActive = false
    private var lastSent: List<Any>? = null
    private val lastTapMs = HashMap<String, Long>()
    private var routeToMenu = false

    // Edit mode: one finger drags a control, a second finger pinches its size.
    private var dragControl: Control? = null
    private var dragPointer = -1
    private var pinchStartDist = 0f
    private var pinchStartScale = 1f

    private val stats = FloatArray(2)
    private val history = FloatArray(60)
    private var hasStats = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFFFFFFFF.toInt() }

    private val statsUpdater = object : Runnable {
        override fun run() {
            if (fpsOverlayMode == 0) return
            updateStats()
            invalidate()
            postDelayed(this, STATS_INTERVAL_MS)
        }
    }

    init {
        menuTouchHandler.onCleanTapCheck = { _, _ -> hapticController?.triggerTouchTap() }
    }

    fun applySettings(settings: SettingsRepository) {
        opacity = settings.touchControlsOpacity
        leftSticky = settings.leftStickSticky
        rightSticky = settings.rightStickSticky
        dodgeMode = settings.dodgeMode
        showDebugBoxes = settings.showMenuDebugBoxes
        hapticController?.updateConfig(settings.vibrationEnabled, settings.touchVibrationEnabled,
            settings.inGameVibrationEnabled, settings.vibrationStrength)
        hitboxes = settings.getAllHitboxOverrides()
        for (h in hitboxes) NativeBridge.setHitboxOverride(h.screenId, h.subState, h.buttonId, h.x0, h.y0, h.x1, h.y1)
        if (!isEditMode) {
            savedLayout = settings.getCustomButtonLayout()
            placeControls()
        }
        val mode = settings.fpsOverlayMode
        if (mode != fpsOverlayMode) {
            fpsOverlayMode = mode
            removeCallbacks(statsUpdater)
            if (mode != 0) post(statsUpdater) else contentDescription = null
        }
        invalidate()
    }

    fun startEditMode() {
        releaseAll()
        isEditMode = true
        invalidate()
    }

    fun exitEditMode(save: Boolean) {
        if (!isEditMode) return
        isEditMode = false
        dragControl = null
        if (save) {
            savedLayout = controls.filter { it.kind != Kind.EDIT && it.kind != Kind.MENU_ONLY }
                .associate { it.id to SettingsRepository.ButtonLayout(it.x, it.y, it.scale) }
            onSaveEditLayout?.invoke(savedLayout)
        }
        placeControls()
        invalidate()
    }

    private fun placeControls() {
        for (c in controls) {
            val saved = savedLayout[c.id]
            c.x = saved?.normX ?: c.defX
            c.y = saved?.normY ?: c.defY
            c.scale = saved?.scale ?: 1f
        }
    }

    private fun isShown(c: Control): Boolean = when (c.kind) {
        Kind.EDIT -> isEditMode
        Kind.MENU_ONLY -> isMenuTouchActive && !isEditMode
        Kind.SYSTEM -> isEditMode || showTouchControls || c.id == "MENU" || c.id == "SETTINGS"
        Kind.DODGE -> (isEditMode || showTouchControls && !isMenuTouchActive) && dodgeMode != 0
        else -> isEditMode || showTouchControls && !isMenuTouchActive
    }

    private fun radius(c: Control) = c.sizeDp * density * c.scale

    private fun controlAt(x: Float, y: Float): Control? = controls.filter { isShown(it) }
        .filter { hypot(x - it.x * width, y - it.y * height) <= radius(it) }
        .minByOrNull { hypot(x - it.x * width, y - it.y * height) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEditMode) return onEditTouch(event)
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index)
                val y = event.getY(index)
                val c = controlAt(x, y)
                if (event.actionMasked == MotionEvent.ACTION_DOWN) routeToMenu = false
                when {
                    c != null && (c.kind == Kind.SYSTEM || c.kind == Kind.MENU_ONLY) -> pressSystem(c)
                    routeToMenu || isMenuTouchActive && event.actionMasked == MotionEvent.ACTION_DOWN -> {
                        routeToMenu = true
                        menuTouchHandler.onTouchEvent(event)
                    }
                    isCutsceneTouchActive -> NativeBridge.triggerCutsceneSkip()
                    c != null -> pressPad(id, c, x, y)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (routeToMenu) return menuTouchHandler.onTouchEvent(event)
                for (i in 0 until event.pointerCount) {
                    val stick = pointerStick[event.getPointerId(i)] ?: continue
                    moveStick(event.getPointerId(i), stick, event.getX(i), event.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                if (routeToMenu) {
                    menuTouchHandler.onTouchEvent(event)
                    if (event.actionMasked != MotionEvent.ACTION_POINTER_UP) routeToMenu = false
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) releaseAll() else release(id)
            }
        }
        sendPadState()
        return true
    }

    private fun pressSystem(c: Control) {
        hapticController?.triggerTouchTap()
        when (c.id) {
            "MENU" -> onExitClicked?.invoke()
            "SETTINGS" -> onSettingsClicked?.invoke()
            "QUICK_SAVE" -> onQuickSaveClicked?.invoke()
            "QUICK_LOAD" -> onQuickLoadClicked?.invoke()
            "BACK" -> onBackTriggered?.invoke()
        }
    }

    private fun pressPad(pointerId: Int, c: Control, x: Float, y: Float) {
        hapticController?.triggerTouchTap()
        when (c.kind) {
            Kind.STICK -> {
                pointerStick[pointerId] = c
                moveStick(pointerId, c, x, y)
            }
            Kind.DODGE -> if (isDoubleTap(c.id)) dodge(c.id.removePrefix("DODGE_"))
            else -> {
                pointerButton[pointerId] = c
                if (c.id.startsWith("DPAD_") && dodgeMode != 1 && isDoubleTap(c.id)) dodge(c.id.removePrefix("DPAD_"))
            }
        }
        invalidate()
    }

    private fun isDoubleTap(id: String): Boolean {
        val now = SystemClock.uptimeMillis()
        val last = lastTapMs[id]
        lastTapMs[id] = now
        return last != null && now - last <= DOUBLE_TAP_MS
    }

    /** Pushes the right stick fully towards direction for a moment, then centres it. */
    private fun dodge(direction: String) {
        dodgeActive = true
        rx = when (direction) { "LEFT" -> -1f; "RIGHT" -> 1f; else -> 0f }
        ry = when (direction) { "UP" -> -1f; "DOWN" -> 1f; else -> 0f }
        sendPadState()
        postDelayed({
            dodgeActive = false
            if (pointerStick.values.none { it.id == "RIGHT_STICK" }) { rx = 0f; ry = 0f }
            sendPadState()
            invalidate()
        }, DODGE_MS)
    }

    private fun moveStick(pointerId: Int, c: Control, x: Float, y: Float) {
        val r = radius(c)
        var dx = (x - c.x * width) / r
        var dy = (y - c.y * height) / r
        val dist = hypot(dx, dy)
        val sticky = if (c.id == "STICK") leftSticky else rightSticky
        if (dist > 1f) {
            if (!sticky) {
                pointerStick.remove(pointerId)
                dx = 0f
                dy = 0f
            } else {
                dx /= dist
                dy /= dist
            }
        }
        if (c.id == "STICK") { lx = dx; ly = dy } else if (!dodgeActive) { rx = dx; ry = dy }
        invalidate()
    }

    private fun release(pointerId: Int) {
        pointerButton.remove(pointerId)
        pointerStick.remove(pointerId)?.let { centre(it) }
        invalidate()
    }

    private fun centre(stick: Control) {
        if (stick.id == "STICK") { lx = 0f; ly = 0f } else if (!dodgeActive) { rx = 0f; ry = 0f }
    }

    private fun releaseAll() {
        if (pointerButton.isEmpty() && pointerStick.isEmpty()) return
        pointerButton.clear()
        pointerStick.values.toList().forEach { centre(it) }
        pointerStick.clear()
        sendPadState()
    }

    private fun sendPadState() {
        val mask = pointerButton.values.fold(0) { m, c -> m or c.mask }
        val state = listOf(mask, lx, ly, rx, ry)
        if (state == lastSent) return
        lastSent = state
        NativeBridge.updatePadState(mask, lx, ly, rx, ry)
    }

    private fun onEditTouch(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val c = controlAt(event.x, event.y)
                when (c?.id) {
                    "DONE" -> exitEditMode(true)
                    "CANCEL" -> exitEditMode(false)
                    null -> {}
                    else -> { dragControl = c; dragPointer = event.getPointerId(0) }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> dragControl?.let {
                val p = event.findPointerIndex(dragPointer)
                if (p >= 0) {
                    pinchStartDist = hypot(event.getX(index) - event.getX(p), event.getY(index) - event.getY(p))
                    pinchStartScale = it.scale
                }
            }
            MotionEvent.ACTION_MOVE -> dragControl?.let { c ->
                val p = event.findPointerIndex(dragPointer)
                if (p < 0) return true
                if (event.pointerCount > 1 && pinchStartDist > 0f) {
                    val other = if (p == 0) 1 else 0
                    val dist = hypot(event.getX(other) - event.getX(p), event.getY(other) - event.getY(p))
                    c.scale = (pinchStartScale * dist / pinchStartDist).coerceIn(0.5f, 2.5f)
                } else {
                    c.x = (event.getX(p) / width).coerceIn(0f, 1f)
                    c.y = (event.getY(p) / height).coerceIn(0f, 1f)
                }
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> pinchStartDist = 0f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragControl = null; pinchStartDist = 0f }
        }
        return true
    }

    private fun updateStats() {
        hasStats = NativeBridge.getPerformanceStats(stats, history)
        contentDescription = when {
            !hasStats -> null
            fpsOverlayMode == 1 -> String.format("FPS %.0f", stats[0])
            else -> String.format("FPS %.0f | %.1f ms", stats[0], stats[1])
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(statsUpdater)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val alpha = if (isEditMode) 255 else (opacity * 255).toInt()
        if (isMenuTouchActive && showDebugBoxes) {
            stroke.color = 0xFF22D3EE.toInt()
            for (h in hitboxes) canvas.drawRect(h.x0 * width, h.y0 * height, h.x1 * width, h.y1 * height, stroke)
        }
        val pressed = pointerButton.values.toSet()
        for (c in controls) {
            if (!isShown(c)) continue
            drawControl(canvas, c, c in pressed, alpha)
        }
        if (isEditMode) {
            text.textSize = 14f * density
            canvas.drawText("Drag a control to move it, pinch to resize it", width / 2f, height * 0.36f, text)
        }
        val stat = contentDescription
        if (fpsOverlayMode != 0 && hasStats && stat != null) drawStats(canvas, stat.toString())
    }

    private fun drawControl(canvas: Canvas, c: Control, pressed: Boolean, alpha: Int) {
        val r = radius(c)
        val cx = c.x * width
        val cy = c.y * height
        val textureId = when (c.id) { "STICK" -> "STICK_BASE"; "RIGHT_STICK" -> "RIGHT_STICK_BASE"; else -> c.id }
        val texture = textures.getTexture(textureId)
        fill.alpha = alpha
        if (texture != null) {
            canvas.drawBitmap(texture, null, RectF(cx - r, cy - r, cx + r, cy + r), fill)
        } else {
            fill.color = when {
                c.kind == Kind.EDIT -> 0xFFB91C1C.toInt()
                pressed -> 0xFFF59E0B.toInt()
                else -> 0xFF1F2230.toInt()
            }
            fill.alpha = if (pressed) 255 else alpha
            canvas.drawCircle(cx, cy, r, fill)
            stroke.color = if (isEditMode) 0xFFF59E0B.toInt() else 0xFFCBD5E1.toInt()
            stroke.alpha = alpha
            canvas.drawCircle(cx, cy, r, stroke)
            text.alpha = alpha
            text.textSize = min(r * 0.7f, 16f * density)
            canvas.drawText(c.label, cx, cy + text.textSize / 3f, text)
        }
        if (c.kind == Kind.STICK) {
            val (ax, ay) = if (c.id == "STICK") lx to ly else rx to ry
            val kx = cx + ax * r
            val ky = cy + ay * r
            val knob = textures.getTexture(if (c.id == "STICK") "STICK_KNOB" else "RIGHT_STICK_KNOB")
            val kr = r * 0.45f
            if (knob != null) {
                canvas.drawBitmap(knob, null, RectF(kx - kr, ky - kr, kx + kr, ky + kr), fill)
            } else {
                fill.color = 0xFFCBD5E1.toInt()
                fill.alpha = alpha
                canvas.drawCircle(kx, ky, kr, fill)
            }
        }
    }

    private fun drawStats(canvas: Canvas, line: String) {
        text.textSize = 12f * density
        text.alpha = 255
        text.textAlign = Paint.Align.LEFT
        canvas.drawText(line, 8f * density, 20f * density, text)
        text.textAlign = Paint.Align.CENTER
        if (fpsOverlayMode != 2) return
        val graphW = 120f * density
        val graphH = 30f * density
        val top = 28f * density
        val maxMs = max(history.maxOrNull() ?: 0f, 1f)
        stroke.color = 0xFF10B981.toInt()
        stroke.alpha = 255
        val step = graphW / history.size
        for (i in 1 until history.size) {
            canvas.drawLine(8f * density + (i - 1) * step, top + graphH * (1 - history[i - 1] / maxMs),
                8f * density + i * step, top + graphH * (1 - history[i] / maxMs), stroke)
        }
    }

    private companion object {
        const val DOUBLE_TAP_MS = 300L
        const val DODGE_MS = 150L
        const val STATS_INTERVAL_MS = 500L
    }
}

/*
 * Drives GameActivity under Robolectric the way a player reaches it: a verified cache is written
 * before each test, PLAY on MainActivity yields the intent the game is built with, a proxy
 * SurfaceHolder hands it a Surface, and the main looper is advanced in frames. Touch goes in as
 * synthetic multi-touch MotionEvents placed as fractions of the TouchControllerOverlay. Keys and
 * joystick motion go straight to the activity's handlers. What the engine received is read back
 * from a quick save's slot file, and its menu state from NativeBridge. Values set through
 * SettingsRepository carry over between startGame calls within one test.
 */
package com.valvozo.godhand

import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.os.Vibrator
import com.valvozo.godhand.ui.SettingsDialog
import com.valvozo.godhand.ui.TouchControllerOverlay
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by startGame and read by every helper, so startGame must run before any of them; a
     * second startGame points it at the new activity.
     */
    private lateinit var game: GameActivity
    /**
     * Looked up on each use, so it follows game to a new activity; single fails unless exactly one
     * overlay is on screen.
     */
    private val overlay get() = Screen.views(game.window.decorView).filterIsInstance<TouchControllerOverlay>().single()

    @Before
    fun cacheReady() {
        // The game's frame callback posts itself again each frame: give frames a real interval.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        // The files a finished import leaves, so MainActivity opens on the title with no disc
        // prompt and PLAY starts the game.
        val cache = File(app.filesDir, "godhand_cache").apply { mkdirs() }
        File(cache, "SLUS_215.03").writeText("elf")
        File(cache, "GODHAND.AFS").writeText("afs")
        File(cache, ".cache_verified_v1").writeText("verified:00\n")
        File(cache, "shadercache_pcsx2").apply { mkdirs() }.resolve(".shader_precompiled").writeText("ok")
    }

    /** Presses PLAY on the title screen and starts the game it asks for, surface and all. */
    private fun startGame(leaveTitle: Boolean = true): GameActivity {
        // GameActivity is built from PLAY's own intent, so the extras MainActivity adds reach it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.click(main.window.decorView, "PLAY")
        val intent: Intent = shadowOf(main).nextStartedActivity
        game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        // Robolectric's SurfaceView calls no holder callbacks and has no Surface: hand one over.
        val surface = Surface(SurfaceTexture(0))
        // Every SurfaceHolder method except getSurface answers null, and a method with a primitive
        // return type would then throw, so the activity may call only getSurface or methods that
        // return objects or nothing.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder
        game.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720)
        frames()
        // Pressing and releasing START leaves the title menu; with leaveTitle false the engine
        // stays on MENU_TITLE, as the first test checks.
        if (leaveTitle) {
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)
            key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START)
            frames()
        }
        return game
    }

    /**
     * At the 16 ms frame delay, the default 100 ms runs six frame callbacks.
     */
    private fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun event(action: Int, points: List<Pair<Float, Float>>): MotionEvent {
        // Pointer ids run 0, 1, … in list order, so each finger keeps its id while the fingers
        // before it stay down.
        val props = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Fractions of the overlay become pixels: x = 0.88 on an overlay 1000 px wide is 880 px.
        val coords = points.map { (fx, fy) -> MotionEvent.PointerCoords().apply { x = fx * overlay.width; y = fy * overlay.height; pressure = 1f } }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, points.size, props.toTypedArray(), coords.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    /** Puts down one more finger at each of points, in order, on top of those already down. */
    private fun touch(held: List<Pair<Float, Float>>, vararg points: Pair<Float, Float>): List<Pair<Float, Float>> {
        var down = held
        for (p in points) {
            down = down + p
            val action = if (down.size == 1) MotionEvent.ACTION_DOWN
                else MotionEvent.ACTION_POINTER_DOWN or ((down.size - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            overlay.dispatchTouchEvent(event(action, down))
        }
        return down
    }

    /**
     * points must list every finger that is down, in pointer order; one ACTION_MOVE carries all of
     * their new places.
     */
    private fun move(points: List<Pair<Float, Float>>) = overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, points))

    private fun liftAll(points: List<Pair<Float, Float>>) {
        // Fingers lift from the last to the first, and each event still carries the finger that is
        // leaving. With two fingers this sends ACTION_POINTER_UP for index 1, then ACTION_UP with
        // one pointer.
        for (n in points.size downTo 1) {
            val action = if (n == 1) MotionEvent.ACTION_UP
                else MotionEvent.ACTION_POINTER_UP or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            overlay.dispatchTouchEvent(event(action, points.take(n)))
        }
    }

    private fun tap(fx: Float, fy: Float) {
        liftAll(touch(emptyList(), fx to fy))
        Screen.settle()
    }

    /** What the engine last got from the pad, read from a quick save's slot file. */
    private fun padSeenByEngine(): String {
        // Overwrites slot 1 as a side effect.
        game.performQuickSave(1)
        return File(game.getSaveStatesDir(), "state_slot1.txt").readText()
    }

    private fun key(action: Int, code: Int) {
        // Device id 1, gamepad source, no repeat; the key goes straight to onKeyDown or onKeyUp,
        // bypassing dispatch.
        val e = KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)
        if (action == KeyEvent.ACTION_DOWN) game.onKeyDown(code, e) else game.onKeyUp(code, e)
    }

    @Test
    fun playStartsEngineAndMenuTouchFollowsTheEnginesMenu() {
        startGame(leaveTitle = false)
        assertEquals(NativeBridge.MENU_TITLE, NativeBridge.getActiveMenuState())
        assertTrue(overlay.isMenuTouchActive)
        // A drag through the menu is a scroll, not a tap: the title stays.
        touch(emptyList(), 0.3f to 0.5f)
        move(listOf(0.7f to 0.5f))
        liftAll(listOf(0.7f to 0.5f))
        frames()
        assertEquals(NativeBridge.MENU_TITLE, NativeBridge.getActiveMenuState())
        // A tap at the center is taken by the engine's title menu: the game leaves the title and
        // menu touch turns off.
        tap(0.5f, 0.5f)
        frames()
        assertEquals(NativeBridge.MENU_NONE, NativeBridge.getActiveMenuState())
        assertFalse(overlay.isMenuTouchActive)
    }

    @Test
    fun touchPadButtonsAndStickReachTheEngine() {
        startGame()
        val held = touch(emptyList(), CROSS, STICK)
        // The stick finger moves right by 28 px (half of 56), given as a fraction of the overlay's
        // width; the engine must see lx 0.5 while CROSS's mask is set.
        move(listOf(CROSS, STICK.first + 0.5f * 56f / overlay.width to STICK.second))
        val state = padSeenByEngine()
        assertTrue(state, state.contains("mask=16384\nlx=0.500\nly=0.000"))
        liftAll(held)
        assertTrue(padSeenByEngine().contains("mask=0\nlx=0.000"))
    }

    @Test
    fun doubleTapOfDpadDirectionDodges() {
        startGame()
        tap(DPAD_LEFT.first, DPAD_LEFT.second)
        // Two taps on DPAD_LEFT flick the right stick fully left; after 300 ms of frames it must
        // be back at center.
        tap(DPAD_LEFT.first, DPAD_LEFT.second)
        assertTrue(padSeenByEngine().contains("rx=-1.000\nry=0.000"))
        frames(300)
        assertTrue(padSeenByEngine().contains("rx=0.000\nry=0.000"))
    }

    @Test
    fun gamepadKeysAndSticksReachTheEngineAndSelectComboQuickSavesAndLoads() {
        startGame()
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        // Joystick axis X at 0.8 goes in through onGenericMotionEvent with a joystick source and
        // must show up as lx 0.800.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 0.8f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        game.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
        // With SELECT held, L1 going down quick-saves to slot 1, and the slot file then holds the
        // pad state of that moment.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1)
        val slot = File(game.getSaveStatesDir(), "state_slot1.txt").readText()
        assertTrue(slot, slot.contains("mask=16513\nlx=0.800"))
        assertEquals("⚡ Quick Saved (Slot 1)", ShadowToast.getTextOfLatestToast())
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals("⚡ Quick Loaded (Slot 1)", ShadowToast.getTextOfLatestToast())

        // The combo follows the active slot stored in settings, now slot 4, which holds no save.
        SettingsRepository(game).activeSaveStateSlot = 4
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1)
        assertEquals("❌ Load Failed: Slot 4 is empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inGameSettingsOpenInGameFormAndSaveAppliesToOverlay() {
        startGame()
        tap(SETTINGS.first, SETTINGS.second)
        val dialog = Screen.topDialog() as SettingsDialog
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("⚙ SETTINGS (IN GAME)"))
        // Option index 1 of FPS Overlay must show no ms figure, whereas the default shows one, as
        // the last test checks.
        Screen.choose(Screen.dialogRoot(), "FPS Overlay", 1)
        Screen.toggle(Screen.dialogRoot(), "Performance Spike Logging")
        // The toggle reaches the engine at once, before SAVE & CLOSE is pressed.
        assertTrue(NativeBridge.isSpikeLoggingEnabled())
        Screen.click(Screen.dialogRoot(), "SAVE & CLOSE")
        assertFalse(dialog.isShowing)
        frames(1000)
        val shown = overlay.contentDescription.toString()
        assertTrue(shown, shown.startsWith("FPS ") && !shown.contains("ms"))
    }

    @Test
    fun settingsQuickSaveShowsSlotInfoAndQuickLoadRestoresIt() {
        startGame()
        tap(SETTINGS.first, SETTINGS.second)
        Screen.click(Screen.dialogRoot(), "SAVES")
        // Option indexes count from 0 and slots from 1: index 2 is Slot 3, and index 4 is Slot 5.
        Screen.choose(Screen.dialogRoot(), "Save State Slot", 2)
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("Slot 3: Empty"))
        Screen.click(Screen.dialogRoot(), "QUICK SAVE")
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).any { Regex("Slot 3: \\d{4}-\\d\\d-\\d\\d .*").matches(it) })
        Screen.click(Screen.dialogRoot(), "QUICK LOAD")
        assertEquals("⚡ Quick Loaded (Slot 3)", ShadowToast.getTextOfLatestToast())
        // QUICK LOAD also closes the settings dialog.
        assertEquals(null, Screen.topDialog())

        tap(SETTINGS.first, SETTINGS.second)
        Screen.click(Screen.dialogRoot(), "SAVES")
        Screen.choose(Screen.dialogRoot(), "Save State Slot", 4)
        Screen.click(Screen.dialogRoot(), "QUICK LOAD")
        assertEquals("❌ Load Failed: Slot 5 is empty", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editLayoutDoneStoresLayoutForNextGameAndCancelKeepsIt() {
        startGame()
        tap(SETTINGS.first, SETTINGS.second)
        Screen.click(Screen.dialogRoot(), "CONTROLS")
        Screen.click(Screen.dialogRoot(), "EDIT TOUCH LAYOUT")
        assertTrue(overlay.isEditMode)
        touch(emptyList(), CROSS)
        // In edit mode a drag moves the pressed control: CROSS is carried to 0.5, 0.3 of the
        // overlay.
        move(listOf(0.5f to 0.3f))
        liftAll(listOf(0.5f to 0.3f))
        tap(DONE.first, DONE.second)
        assertFalse(overlay.isEditMode)
        // The stored place is a fraction of the overlay, compared within 0.01.
        val stored = SettingsRepository(game).getCustomButtonLayout().getValue("CROSS")
        assertEquals(0.5f, stored.normX, 0.01f)
        assertEquals(0.3f, stored.normY, 0.01f)

        // A new game reads the stored layout, so a touch at the new place presses CROSS.
        startGame()
        touch(emptyList(), 0.5f to 0.3f)
        assertTrue(padSeenByEngine().contains("mask=16384"))
        liftAll(listOf(0.5f to 0.3f))

        tap(SETTINGS.first, SETTINGS.second)
        Screen.click(Screen.dialogRoot(), "CONTROLS")
        Screen.click(Screen.dialogRoot(), "EDIT TOUCH LAYOUT")
        touch(emptyList(), 0.5f to 0.3f)
        move(listOf(0.3f to 0.3f))
        liftAll(listOf(0.3f to 0.3f))
        // CANCEL drops the move to 0.3 and leaves the stored 0.5.
        tap(CANCEL.first, CANCEL.second)
        assertEquals(0.5f, SettingsRepository(game).getCustomButtonLayout().getValue("CROSS").normX, 0.01f)
    }

    @Test
    fun backGoesToEngineMenuOrSavesEditOrAsksToQuit() {
        startGame()
        // START during play opens the engine's pause menu; Back then closes it without showing any
        // dialog.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START)
        frames()
        assertEquals(NativeBridge.MENU_PAUSE_ROOT, NativeBridge.getActiveMenuState())
        game.onBackPressedDispatcher.onBackPressed()
        assertEquals(NativeBridge.MENU_NONE, NativeBridge.getActiveMenuState())
        assertEquals(null, Screen.topDialog())
        frames()

        overlay.startEditMode()
        // Back in edit mode ends it and stores the layout, as DONE does.
        game.onBackPressedDispatcher.onBackPressed()
        assertFalse(overlay.isEditMode)
        assertTrue(SettingsRepository(game).getCustomButtonLayout().containsKey("CROSS"))

        // Back with nothing open asks whether to quit; idling shows the dialog, CANCEL keeps the
        // game and QUIT TO MENU finishes it.
        game.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        Screen.click(Screen.dialogRoot(), "CANCEL")
        assertFalse(game.isFinishing)
        game.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        Screen.click(Screen.dialogRoot(), "QUIT TO MENU")
        assertTrue(game.isFinishing)
    }

    @Test
    fun controllerSettingsShowOrHideThePad() {
        // Mode 2 hides the pad even with no gamepad connected: a touch on CROSS sends no buttons.
        SettingsRepository(app).controllerMode = 2
        startGame()
        touch(emptyList(), CROSS)
        assertTrue(padSeenByEngine().contains("mask=0\n"))
        liftAll(listOf(CROSS))

        SettingsRepository(app).controllerMode = 0
        // Mode 0 with a gamepad connected and auto-hide left untouched also hides the pad; the
        // device stays added for the rest of the test.
        val pad = InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD).build()
        shadowOf(app.getSystemService(android.hardware.input.InputManager::class.java)).addInputDevice(pad)
        startGame()
        touch(emptyList(), CROSS)
        assertTrue(padSeenByEngine().contains("mask=0\n"))
        liftAll(listOf(CROSS))

        // With auto-hide off, the same gamepad leaves the touch pad working.
        SettingsRepository(app).autoHideTouchOnGamepad = false
        startGame()
        touch(emptyList(), CROSS)
        assertTrue(padSeenByEngine().contains("mask=16384"))
        liftAll(listOf(CROSS))
    }

    @Test
    fun touchPressVibratesOnlyWithTouchVibrationOn() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        SettingsRepository(app).touchVibrationEnabled = false
        startGame()
        tap(CROSS.first, CROSS.second)
        Screen.hapticsIdle()
        assertEquals(0L, vibrator.milliseconds)

        SettingsRepository(app).touchVibrationEnabled = true
        startGame()
        frames(200)
        tap(CROSS.first, CROSS.second)
        Screen.hapticsIdle()
        assertTrue(vibrator.milliseconds > 0)
    }

    @Test
    fun detailedFpsOverlayShowsFiguresFromPolledFrames() {
        startGame()
        frames(1000)
        val shown = overlay.contentDescription.toString()
        // Default settings show the detailed form: frames per second and a frame time with one
        // decimal.
        assertTrue(shown, Regex("FPS \\d+ \\| \\d+\\.\\d ms").matches(shown))
    }

    /**
     * Default places of the controls as fractions of the overlay's width and height; DONE and
     * CANCEL are tapped to end edit mode.
     */
    private companion object {
        val CROSS = 0.88f to 0.76f
        val STICK = 0.22f to 0.80f
        val DPAD_LEFT = 0.08f to 0.47f
        val SETTINGS = 0.46f to 0.07f
        val DONE = 0.42f to 0.50f
        val CANCEL = 0.58f to 0.50f
    }
}

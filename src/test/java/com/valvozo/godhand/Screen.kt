package com.valvozo.godhand

import android.app.Dialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf

/** Reads and drives what a window shows, as a person would: by the texts on screen. */
object Screen {
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun visibleTexts(root: View): List<String> = views(root)
        .filter { it.isShown && it is TextView && it.text.isNotBlank() }
        .map { (it as TextView).text.toString() }

    /** Lets the main looper run what is due in the next few frames (layout included). */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogRoot(): View = topDialog()!!.window!!.decorView

    /** Runs what HapticController's worker thread has queued. */
    fun hapticsIdle() = ShadowLooper.getAllLoopers().filter { it.thread.name == "GodHandHaptics" }.forEach { shadowOf(it).idle() }

    fun find(root: View, text: String): TextView = views(root).filterIsInstance<TextView>()
        .firstOrNull { it.isShown && it.text.toString() == text }
        ?: throw AssertionError("No '$text' among ${visibleTexts(root)}")

    fun click(root: View, text: String) {
        find(root, text).performClick()
        settle()
    }

    /** The control of a settings row: the view beside its label. */
    fun control(root: View, label: String): View = (find(root, label).parent as ViewGroup).getChildAt(1)

    fun choose(root: View, label: String, position: Int) {
        (control(root, label) as Spinner).setSelection(position)
        settle()
    }

    fun toggle(root: View, label: String) {
        (control(root, label) as Switch).performClick()
        settle()
    }

    /** Moves a slider as its arrow keys do, one key step at a time. */
    fun slide(root: View, label: String, steps: Int) {
        val seekBar = (control(root, label) as ViewGroup).getChildAt(0) as SeekBar
        val key = if (steps > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        repeat(Math.abs(steps)) { seekBar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        settle()
    }
}

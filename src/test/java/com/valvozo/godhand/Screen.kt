package com.valvozo.godhand

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Reads and drives what a window shows, as a person would: by the texts on screen. */
object Screen {
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun visibleTexts(root: View): List<String> = views(root)
        .filter { it.isShown && it is TextView && it.text.isNotBlank() }
        .map { (it as TextView).text.toString() }

    fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun find(root: View, text: String): TextView = views(root).filterIsInstance<TextView>()
        .firstOrNull { it.isShown && it.text.toString() == text }
        ?: throw AssertionError("No '$text' among ${visibleTexts(root)}")

    fun click(root: View, text: String) {
        find(root, text).performClick()
        ShadowLooper.idleMainLooper()
    }
}

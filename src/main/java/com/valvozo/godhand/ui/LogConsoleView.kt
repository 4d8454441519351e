/*
 * A scrolling log pane that shows green monospace text on a near-black background. Each appended
 * line is prefixed with a wall-clock HH:mm:ss stamp.
 */
package com.valvozo.godhand.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogConsoleView(context: Context) : ScrollView(context) {

    private val textView = TextView(context).apply {
        typeface = Typeface.MONOSPACE
        textSize = 11f
        setTextColor(0xFF10B981.toInt())   // Green text
        setPadding(16, 16, 16, 16)
    }

    init {
        setBackgroundColor(0xFF090A0F.toInt())  // Near-black background
        addView(textView)
    }

    fun appendLog(line: String) {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
        val timestamp = sdf.format(Date())
        textView.append("[$timestamp] $line\n")
        // Posted so the scroll runs after the appended text is laid out; otherwise it would stop
        // short of the newest line.
        post { fullScroll(FOCUS_DOWN) }
    }
}

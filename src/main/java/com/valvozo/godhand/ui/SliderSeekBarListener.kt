/*
 * Shows the SeekBar value shifted by min with a unit suffix in tvVal on every change, but calls
 * onChange only for user-made changes. For example, min 10 and progress 5 display "15" plus the
 * unit.
 */
package com.valvozo.godhand.ui

import android.widget.SeekBar
import android.widget.TextView

class SliderSeekBarListener(
    private val min: Int,
    private val tvVal: TextView,
    private val unit: String,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        val actual = progress + min
        tvVal.text = "$actual$unit"
        if (fromUser) {
            onChange(actual)
        }
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}

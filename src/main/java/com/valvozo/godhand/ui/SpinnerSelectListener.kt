/*
 * Drops the first onItemSelected callback by clearing the shared isInitial flag. Later positions
 * are forwarded to onSelect only when enabled is true.
 */
package com.valvozo.godhand.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class SpinnerSelectListener(
    private val isInitial: Ref.BooleanRef,
    private val enabled: Boolean,
    private val onSelect: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (isInitial.element) {
            isInitial.element = false
            return
        }
        if (enabled) {
            onSelect(pos)
        }
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}

/*
 * Adds an overload of setOnCheckedChangeListener for the nested interface. It installs a
 * CompoundButton listener that forwards this view and the checked state, replacing any listener
 * set earlier.
 */
package com.syrafen.kangbaitest.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** appcompat's switch, with a listener that is handed this SwitchButton. */
class SwitchButton(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs) {
    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: SwitchButton?, isChecked: Boolean)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        setOnCheckedChangeListener { _, isChecked -> listener.onCheckedChanged(this, isChecked) }
    }
}

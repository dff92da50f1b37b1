/*
 * A TextWatcher bound to one EditText that resets its text direction and gravity after every edit,
 * based only on whether the field is now empty.
 */
package com.lorsalin.video.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText

/**
 * An empty field reads right to left so its hint sits at the end; typed text switches to left to
 * right (kept at the end) so an account such as "a@b.com" shows in its own order.
 */
class InputWatcher(private val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Both branches keep the content on the right edge: START under right-to-left and END under
     * left-to-right resolve to the same side.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s.isNullOrEmpty()) {
            editText.textDirection = View.TEXT_DIRECTION_RTL
            editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            editText.textDirection = View.TEXT_DIRECTION_LTR
            editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
    }
}

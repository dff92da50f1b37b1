/*
 * Shows a non-cancelable confirmation dialog, 75% of the screen wide, that reports the user's
 * choice through the callback. The OK button reports true and the cancel button reports false, and
 * the dialog is dismissed before the callback runs.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseDialog

class ConfirmDialog(context: Context, callback: (Boolean) -> Unit) : BaseDialog(context) {

    init {
        setContentView(R.layout.dialog_confirm)
        window?.let {
            // The width is computed once from the screen width, for example 1080 px × 0.75 = 810
            // px, and the height follows the content.
            it.setLayout((context.resources.displayMetrics.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(ColorDrawable())
        }

        val listener = View.OnClickListener {
            dismiss()
            // The clicked view is compared with the OK view, so any other view wired to this
            // listener reports false.
            if (it == findViewById<View>(R.id.ok)) {
                callback(true)
            } else {
                callback(false)
            }
        }

        // Back presses and outside taps cannot close the dialog, so the user closes it with one of
        // the two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<View>(R.id.cancel).setOnClickListener(listener)
        findViewById<View>(R.id.ok).setOnClickListener(listener)
    }
}

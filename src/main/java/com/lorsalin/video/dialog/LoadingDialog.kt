/*
 * A modal loading dialog over BaseDialog with an optional message line.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.core.view.isVisible
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogLoadingBinding

class LoadingDialog(context: Context) : BaseDialog(context) {

    private val binding = DialogLoadingBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        // A colorless ColorDrawable makes the window background transparent, so only the layout
        // shows.
        window?.setBackgroundDrawable(ColorDrawable())
        // Neither back nor an outside touch closes it, so the caller must dismiss it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setMessage(message: String?) {
        binding.message.text = message
        // A null or empty message hides the line instead of leaving a blank gap.
        binding.message.isVisible = !message.isNullOrEmpty()
    }
}

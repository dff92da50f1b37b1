/*
 * Shows a centered dialog for entering an invite code, with a close button and a submit button.
 * Submit logs an analytics event and passes the trimmed text to onSubmit before dismissing.
 * showWithReport logs a caller-chosen event name and then shows the dialog.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import analytics.Analytics
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.LayoutInviteCodeDialogBinding

class InviteCodeDialog(context: Context, onSubmit: ((String) -> Unit)?) : BaseDialog(context) {
    private val binding: LayoutInviteCodeDialogBinding =
        LayoutInviteCodeDialogBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)
        binding.close.setOnClickListener {
            this.dismiss()
        }
        binding.knowBtn.setOnClickListener {
            Analytics.onEvent("bind_code_dia_sub_click")
            // Whitespace-only input trims to empty and gets a toast with the dialog left open; if
            // onSubmit is null, a valid entry still dismisses.
            if (binding.editText.text?.trim().toString() != "") {
                onSubmit?.invoke(binding.editText.text?.trim().toString())
                dismiss()
            } else {
                showToast("请填写邀请码")
            }
        }
        window?.apply {
            // A ColorDrawable with no color is transparent, replacing the default window
            // background.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            // The width comes from dialogWidth and the height wraps the content.
            setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun showWithReport(report: String) {
        Analytics.onEvent(report)
        super.show()
    }

}

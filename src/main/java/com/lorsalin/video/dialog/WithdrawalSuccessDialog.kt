/*
 * Shows a centered dialog with the withdrawn amount, formatted from cents with a yuan suffix.
 * Close only dismisses. The main button dismisses and then posts SwitchTabEvent on FlowBus so that
 * other code can react. A show listener notifies DialogTracker each time the window appears.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.databinding.DialogWithdrawalSuccessBinding
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.utils.DialogTracker
import android.graphics.drawable.ColorDrawable

class WithdrawalSuccessDialog(context: Context, cents: Long) : BaseDialog(context) {

    init {
        val binding = DialogWithdrawalSuccessBinding.inflate(LayoutInflater.from(context))
        binding.root.also {
            setContentView(it)
            binding.close.setOnClickListener {
                dismiss()
            }
            // The dialog is dismissed before the event is posted, so any tab switch happens with
            // the dialog already closing.
            binding.btn.setOnClickListener {
                dismiss()
                FlowBus.post(SwitchTabEvent)
            }
        }
        // The amount is stored in cents and passed through formatCents, and the currency suffix is
        // appended here rather than by formatCents.
        binding.value.text = cents.formatCents() + "元"
        window?.also {
            it.setBackgroundDrawable(ColorDrawable())
            it.setGravity(Gravity.CENTER)
            // The width comes from dialogWidth, and the height wraps the content.
            it.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setOnShowListener {
            DialogTracker.instance.onDialogShown()
        }
    }
}

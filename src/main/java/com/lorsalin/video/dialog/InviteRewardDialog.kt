/*
 * Shows an invite reward amount in a full-screen transparent dialog. The ok button logs a click
 * event and dismisses, while close only dismisses. Showing logs an event first, and the show
 * listener notifies DialogTracker once the dialog is on screen.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.databinding.DialogInviteRewardBinding
import com.lorsalin.video.utils.DialogTracker
import analytics.Analytics

class InviteRewardDialog(
	context: Context,
	amount: Long,
) : BaseDialog(context) {
	private val binding = DialogInviteRewardBinding.inflate(LayoutInflater.from(context))

	init {
		setContentView(binding.root)
		binding.close.setOnClickListener(::onCloseClick)
		binding.okBtn.setOnClickListener(::onOkClick)
		binding.value.text = "+$amount"
		// The approximate label uses at least 100, while the value line shows the raw amount. An
		// amount of 40 shows +40 but passes 100 to formatWan for the label.
		binding.yuan.text = "约${amount.coerceAtLeast(100).formatWan()}元"

		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		}

		setOnShowListener(::onDialogShow)
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}

	private fun onOkClick(view: View) {
		Analytics.onEvent("invi_reward_dia_click")
		dismiss()
	}

	private fun onDialogShow(dialog: DialogInterface) {
		DialogTracker.instance.onDialogShown()
	}

	override fun show() {
		Analytics.onEvent("invi_reward_dia_show")
		super.show()
	}
}

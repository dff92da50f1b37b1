/*
 * Shows a new-user coin amount that can only be closed through its button. It extends Dialog
 * directly, not BaseDialog, and turns off back and outside-touch cancelling. On confirm it posts a
 * GotRedAndCoinEvent carrying an AppReward whose coinAmount is the same amount, logs the confirm
 * and dismisses. The show listener notifies DialogTracker when the window appears.
 */
package com.lorsalin.video.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.databinding.DialogNewUserBinding
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.utils.DialogTracker
import analytics.Analytics

class NewUserDialog(
	context: Context,
	amount: Long,
) : Dialog(context) {
	private val binding = DialogNewUserBinding.inflate(
		LayoutInflater.from(context)
	)

	init {
		setContentView(binding.root)
		binding.value.text = amount.formatWan()
		binding.btn.setOnClickListener { onConfirmClick(amount, it) }
		setCancelable(false)
		setCanceledOnTouchOutside(false)
		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		}

		setOnShowListener(::onDialogShow)
	}

	/**
	 * The event is posted before dismiss, so subscribers get the reward while the dialog is still
	 * closing.
	 */
	private fun onConfirmClick(amount: Long, view: View) {
		val appReward = AppReward()
		appReward.coinAmount = amount
		FlowBus.post(GotRedAndCoinEvent, appReward)
		Analytics.onEvent("new_user_dialog_confirm")
		dismiss()
	}

	private fun onDialogShow(dialog: DialogInterface) {
		DialogTracker.instance.onDialogShown()
	}

	override fun show() {
		super.show()
		Analytics.onEvent("new_user_dialog_show")
	}
}

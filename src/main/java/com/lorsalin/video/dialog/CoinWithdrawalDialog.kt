/*
 * Shows a coin reward amount with an approximate-value label and asks the user to confirm it,
 * logging show, confirm and cancel events. The window fills the screen with a transparent
 * background.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.databinding.DialogCoinWithdrawalBinding
import analytics.Analytics

class CoinWithdrawalDialog(
	context: Context, coin: Long, clicked: () -> Unit,
) : BaseDialog(context) {

	private val binding = DialogCoinWithdrawalBinding.inflate(LayoutInflater.from(context))

	init {
		setContentView(binding.root)
		binding.value.text = "+$coin"
		binding.yuan.text = "约${coin.formatWan()}元"
		binding.btn.setOnClickListener {
			onConfirmClick(clicked)
		}
		binding.close.setOnClickListener(::onCancelClick)

		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		}
	}

	/**
	 * Dismisses before running clicked, so the caller's action runs with the dialog already
	 * closed. The close button dismisses without calling clicked.
	 */
	private fun onConfirmClick(clicked: () -> Unit) {
		Analytics.onEvent("gold_dialog_confirm")
		dismiss()
		clicked()
	}

	private fun onCancelClick(view: View) {
		Analytics.onEvent("gold_dialog_cancel")
		dismiss()
	}

	override fun show() {
		super.show()
		// The show event is logged only after super.show() returns.
		Analytics.onEvent("gold_dialog_show")
	}
}

/*
 * Shows a sign-in success message for a given day count, with the day number colored by
 * color_FC2E2E and the coin text below. Its button dismisses and posts SwitchTabEvent.
 * Construction itself logs a milestone event for some day counts, so creating the dialog logs it
 * even if it is never shown. The show listener notifies DialogTracker once the window appears.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogSignSuccessBinding
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SwitchTabEvent
import com.lorsalin.video.utils.DialogTracker
import analytics.Analytics

class SignSuccessDialog(context: Context, day: Int, coin: String) : BaseDialog(context) {
	init {
		val binding = DialogSignSuccessBinding.inflate(LayoutInflater.from(context))
		setContentView(binding.root)
		binding.close.setOnClickListener(::onCloseClick)
		binding.btn.setOnClickListener(::onSwitchTabClick)

		// The day count fills the format placeholder in sign_success_dialog_content.
		val text = SpannableString(context.getString(R.string.sign_success_dialog_content, day))
		// Index 4 assumes the formatted text puts the day number at offset 4. For example, day 12
		// colors chars 4 to 6.
		text.setSpan(
			ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_FC2E2E)),
			4,
			day.toString().length + 4,
			Spanned.SPAN_INCLUSIVE_INCLUSIVE
		)
		binding.content.text = text

		// coin is already a String and is shown as given after a plus sign, so "50" becomes "+50".
		binding.value.text = "+$coin"

		// Only these milestone days log an event. Any other day logs nothing.
		when (day) {
			1 -> {
				Analytics.onEvent("sign_d_1")
			}

			3 -> {
				Analytics.onEvent("sign_d_3")
			}

			7 -> {
				Analytics.onEvent("sign_d_7")
			}

			12 -> {
				Analytics.onEvent("sign_d_12")
			}

			20 -> {
				Analytics.onEvent("sign_d_20")
			}

			30 -> {
				Analytics.onEvent("sign_d_30")
			}

			50 -> {
				Analytics.onEvent("sign_d_50")
			}

			80 -> {
				Analytics.onEvent("sign_d_80")
			}

			100 -> {
				Analytics.onEvent("sign_d_100")
			}

			150 -> {
				Analytics.onEvent("sign_d_150")
			}
		}

		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
		}

		setOnShowListener(::onDialogShow)
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}

	private fun onSwitchTabClick(view: View) {
		// The dialog is dismissed before SwitchTabEvent is posted.
		dismiss()
		FlowBus.post(SwitchTabEvent)
	}

	private fun onDialogShow(dialog: DialogInterface) {
		DialogTracker.instance.onDialogShown()
	}
}

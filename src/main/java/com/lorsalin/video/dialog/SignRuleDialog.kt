/*
 * Shows the sign-in rules in a centered dialog with a transparent background, and the close button
 * dismisses it.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogSignRuleBinding

class SignRuleDialog(context: Context) : BaseDialog(context) {
	init {
		// binding stays local because no method outside init needs the views.
		val binding = DialogSignRuleBinding.inflate(LayoutInflater.from(context))
		setContentView(binding.root)
		binding.close.setOnClickListener(::onCloseClick)

		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			// The width comes from dialogWidth, and the height follows the content.
			setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
		}
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}
}

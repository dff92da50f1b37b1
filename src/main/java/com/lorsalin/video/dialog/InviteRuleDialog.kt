/*
 * Shows the invite rules in a centered dialog with a transparent background, sized by dialogWidth
 * and fitted to the content's height. The close and know buttons both only dismiss it.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.LayoutInviteRuleDialogBinding
import com.lorsalin.video.R
import analytics.Analytics

/**
 * 邀请规则弹框
 */
class InviteRuleDialog(context: Context) : BaseDialog(context) {
	private val binding =
		LayoutInviteRuleDialogBinding.inflate(LayoutInflater.from(context))

	init {
		setContentView(binding.root)
		binding.close.setOnClickListener(::onCloseClick)
		binding.knowBtn.setOnClickListener(::onKnowClick)
		// The app name fills the placeholder in the rule text.
		binding.content.text =
			context.getString(R.string.invite_rule_dialog_content, context.getString(R.string.app_name))
		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
		}
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}

	private fun onKnowClick(view: View) {
		dismiss()
	}

	/**
	 * The show event is logged before super.show(), so it is recorded even if showing then throws.
	 */
	override fun show() {
		Analytics.onEvent("invi_rule_dia_show")
		super.show()
	}
}

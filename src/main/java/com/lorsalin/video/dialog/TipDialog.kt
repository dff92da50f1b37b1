/*
 * Shows a text message with a button and a close control, each wired to an optional caller
 * callback that receives the dialog. Close runs its callback and then dismisses. The button only
 * runs its callback, so the caller decides whether to dismiss. reportAndShow logs the given event
 * name before showing.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogTip2Binding
import analytics.Analytics

class TipDialog(
	context: Context,
	content: String,
	btnCallback: ((dialog: TipDialog) -> Unit)?,
	closeCallback: ((dialog: TipDialog) -> Unit)?,
) : BaseDialog(context) {

	private val binding = DialogTip2Binding.inflate(LayoutInflater.from(context))

	init {
		setContentView(binding.root)
		binding.content.text = content
		binding.close.setOnClickListener { onCloseClick(closeCallback, it) }
		binding.btn.setOnClickListener { onBtnClick(btnCallback, it) }
		window?.run {
			setBackgroundDrawable(ColorDrawable())
			setGravity(Gravity.CENTER)
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		}
	}

	private fun onCloseClick(callback: ((dialog: TipDialog) -> Unit)?, view: View) {
		callback?.invoke(this)
		dismiss()
	}

	private fun onBtnClick(callback: ((dialog: TipDialog) -> Unit)?, view: View) {
		callback?.invoke(this)
	}

	/**
	 * Both arguments are resource ids, not literal text or drawables.
	 */
	fun setButtonContent(@StringRes text: Int, @DrawableRes icon: Int) {
		binding.btn.setText(text)
		binding.btn.setIconResource(icon)
	}

	fun reportAndShow(report: String) {
		Analytics.onEvent(report)
		super.show()
	}
}

/*
 * Shows an account-and-name form in one of two modes fixed at construction. In commit mode both
 * fields are editable and the commit button fires confirmCallback. In view mode the fields are
 * disabled, modify fires modifyCallback and sure fires confirmCallback. The account and name
 * properties read and write the EditText contents directly, so callers can prefill them before
 * showing and read them inside a callback. Back presses and outside touches are turned off, and no
 * callback path dismisses, so a callback that should close the dialog must call dismiss on the
 * dialog it receives.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import com.lorsalin.video.App
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogInputAliPayAccountBinding
import com.lorsalin.video.utils.DimenUtils

class AliPayAccountDialog(context: Context, commitMode: Boolean) : BaseDialog(context) {

	private val binding = DialogInputAliPayAccountBinding.inflate(layoutInflater)

	var account: String
		get() = binding.account.text.toString()
		set(value) {
			binding.account.setText(value)
		}

	var name: String
		get() = binding.name.text.toString()
		set(value) {
			binding.name.setText(value)
		}

	var modifyCallback: ((dialog: BaseDialog) -> Unit)? = null
	var confirmCallback: ((dialog: BaseDialog) -> Unit)? = null

	init {
		setContentView(binding.root)

		setCanceledOnTouchOutside(false)
		setCancelable(false)

		configureWindow()

		binding.close.setOnClickListener(::onCloseClick)

		if (commitMode) { // 提交模式
			binding.apply {
				modify.visibility = GONE
				sure.visibility = GONE
				group.visibility = VISIBLE
				commit.setOnClickListener(::onCommitClick)
				account.setupInputField()
				name.setupInputField()
			}
		} else {// 查看模式
			binding.apply {
				modify.visibility = VISIBLE
				sure.visibility = VISIBLE
				// INVISIBLE rather than GONE keeps the group's space in the layout, so the dialog
				// keeps the same size in view mode.
				group.visibility = INVISIBLE

				account.isEnabled = false
				name.isEnabled = false

				modify.setOnClickListener(::onModifyClick)
				sure.setOnClickListener(::onSureClick)
			}
		}
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}

	private fun onCommitClick(view: View) {
		confirmCallback?.invoke(this)
	}

	private fun onModifyClick(view: View) {
		modifyCallback?.invoke(this)
	}

	private fun onSureClick(view: View) {
		confirmCallback?.invoke(this)
	}

	private fun EditText.setupInputField() {
		gravity = Gravity.START or Gravity.CENTER_VERTICAL
		textDirection = View.TEXT_DIRECTION_RTL
		addTextChangedListener(InputWatcher(this))
	}

	private fun configureWindow() {
		// Make the window background transparent
		window?.setBackgroundDrawable(ColorDrawable())

		// Size and center the dialog
		val params = window?.attributes
		// The width is the screen width less a 60 dp margin. For example, on a 1080 px wide screen
		// where dpToPx(60f) gives 180, the dialog is 900 px wide.
		val screenWidth = App.instance.resources.displayMetrics.widthPixels
		val dialogMargin = DimenUtils.dpToPx(60f)
		params?.width = screenWidth - dialogMargin
		params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
		params?.gravity = Gravity.CENTER
		window?.attributes = params
	}

	fun setDialogTitle(title: String) {
		binding.title.text = title
	}
}

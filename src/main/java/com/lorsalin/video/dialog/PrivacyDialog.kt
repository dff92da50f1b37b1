/*
 * Presents the privacy consent text and reports the choice through callback(true) for accept or
 * callback(false) for reject. Both buttons share one listener that tells them apart by identity
 * with the accept view. The body is built from three string resources, and two clickable spans
 * over the middle part open the user agreement and privacy policy pages in WebViewActivity. The
 * dialog cannot be cancelled, so one of the two buttons is the only way out.
 */
package com.lorsalin.video.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorsalin.video.MainActivity
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.ui.WebViewActivity
import analytics.Analytics

@SuppressLint("NonConstantResourceId")
class PrivacyDialog(context: Context, callback: (accept: Boolean) -> Unit) : BaseDialog(context) {

	init {
		setContentView(R.layout.dialog_app_privacy)
		window?.run {
			setLayout(MATCH_PARENT, WRAP_CONTENT)
			setBackgroundDrawable(ColorDrawable())
		}

		setCancelable(false)
		setCanceledOnTouchOutside(false)

		findViewById<View>(R.id.reject).let {
			val accept = findViewById<View>(R.id.accept)
			val onClickListener = OnClickListener { onOptionClick(accept, callback, it) }
			it.setOnClickListener(onClickListener)
			accept.setOnClickListener(onClickListener)
		}

		// The walk group shows only when MainActivity.TAB_WALK equals "VIDEO". Any other value
		// hides it and frees its space.
		findViewById<View>(R.id.walk_group).visibility = if (MainActivity.TAB_WALK == "VIDEO") VISIBLE else GONE

		val content = findViewById<TextView>(R.id.content)
		val text = SpannableStringBuilder(
			context.getString(R.string.privacy_content, context.getString(R.string.app_name))
		)
		// start marks where privacy_content2 begins, so the span offsets below are relative to
		// that second string. For example, with start 30 the user agreement span covers indices 31
		// to 34 and the privacy span 38 to 41. Changing the text of privacy_content2 means
		// rechecking these offsets.
		val start = text.length
		text.append(context.getString(R.string.privacy_content2))
		val userAgreement = UserAgreementSpan(context, this)
		text.setSpan(userAgreement, start + 1, start + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		val privacyLink = PrivacyLinkSpan(context, this)
		text.setSpan(privacyLink, 8 + start, 12 + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		text.append(context.getString(R.string.privacy_content3))
		content.text = text
		// LinkMovementMethod makes the ClickableSpans respond to taps; without it the spans are
		// only colored.
		content.movementMethod = LinkMovementMethod.getInstance()
	}

	/**
	 * 点击选项.
	 *
	 * 用户点击后需要记录用户的选择.
	 * @param accept 表示同意的视图
	 * @param v 点击的视图
	 */
	private fun onOptionClick(accept: View, callback: (accept: Boolean) -> Unit, v: View) {
		// Dismisses before logging and invoking the callback, so the callback runs with the dialog
		// already closed.
		dismiss()
		if (v === accept) {// 点击同意
			Analytics.onEvent("privacy_show_confirm")
			EventReporter.report("pcy_yes")
			callback.invoke(true)
		} else {// 点击拒绝
			Analytics.onEvent("privacy_show_refuse")
			EventReporter.report("pcy_no")
			callback.invoke(false)
		}
	}

	override fun show() {
		super.show()
		Analytics.onEvent("privacy_show")
		EventReporter.report("pcy_show")
	}

	/**
	 * 应用隐私协议处理.
	 *
	 */
	private class PrivacyLinkSpan(val context: Context, private val dialog: PrivacyDialog) :
		ClickableSpan() {
		override fun onClick(widget: View) {
			WebViewActivity.start(
				context,
				context.getString(R.string.privacy),
				"https://res.example/static/app/privacy-policy.html"
			)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.color = ContextCompat.getColor(dialog.context, R.color.color_0d84ff)
		}
	}

	/**
	 * 用户协议处理.
	 *
	 */
	private class UserAgreementSpan(val context: Context, private val dialog: PrivacyDialog) :
		ClickableSpan() {

		override fun onClick(widget: View) {
			WebViewActivity.start(
				context,
				context.getString(R.string.user_agreement),
				"https://res.example/static/app/user_agreement.html"
			)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.color = ContextCompat.getColor(dialog.context, R.color.color_0d84ff)
		}
	}
}

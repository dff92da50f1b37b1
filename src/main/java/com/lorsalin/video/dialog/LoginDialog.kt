/*
 * Shows a centred login prompt that requires the agreement checkbox to be ticked before
 * UserManager.login runs, and reports the outcome to analytics and to an optional callback. The
 * checkbox starts ticked except on the oppo flavor, so users there must opt in themselves. A
 * successful login closes the dialog, invokes the callback with true, and may chain an
 * InviteCodeDialog whose submitted code is posted to bindInvitationCode. The agreement text
 * carries two clickable spans that open the user agreement and privacy policy pages in
 * WebViewActivity.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.AppConfig
import com.lorsalin.video.BuildConfig
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.showToast
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.databinding.DialogLoginBinding
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestBody
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.WebViewActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import analytics.Analytics

class LoginDialog(context: Context) : BaseDialog(context) {

    private val binding = DialogLoginBinding.inflate(LayoutInflater.from(context))
    /**
     * True only on the oppo channel.
     */
    private val isOppoChannel = TextUtils.equals("oppo", BuildConfig.FLAVOR)

    /**
     * Set through setLoginCallback; only the success branch invokes it, always with true, so a
     * failed login never reaches the caller.
     */
    private var callback: ((isSuccess: Boolean) -> Unit)? = null

    init {
        setContentView(binding.root)
        // Pre-ticked on every flavor except oppo, where the user must tick it before a login click
        // gets past the check below.
        binding.checkbox.isChecked = !isOppoChannel

        binding.login.setOnClickListener {
            Analytics.onEvent("login_click")
            // Without the tick, the click still logs login_click but stops here with a toast and
            // never calls UserManager.login.
            if (!binding.checkbox.isChecked) {
                showToast(context.getString(R.string.login_agree_first))
                return@setOnClickListener
            }
            // The context is cast to FragmentActivity to borrow its lifecycleScope, so the dialog
            // must be built with a FragmentActivity context or this click throws
            // ClassCastException.
            UserManager.login((context as FragmentActivity).lifecycleScope) {
                // A success counts even when it arrives after the dialog has closed.
                if (it.isSuccess) {
                    Analytics.onEvent("login_success")
                    // The dialog is dismissed before the callback runs, so the caller already sees
                    // it closed when handling the success.
                    dismiss()
                    callback?.invoke(true)
                    // The invite dialog appears only when the Nuop preference is accepted and
                    // AppConfig.inviteEnabled is on; its handler casts context to BaseActivity, so
                    // the context must be one.
                    if (AppPrefs.isNuopAccepted() && AppConfig.inviteEnabled) {
                        InviteCodeDialog(context) { code ->
                            (context as BaseActivity).lifecycleScope.launch {
                                // The request runs in its own scope, independent of the activity lifecycle
                                MainScope().launch {
                                    // The code is sent as a JSON object with a single
                                    // invitationCode field; a null response, or one whose
                                    // isSuccess is not true, shows the failure toast.
                                    val body = mapOf("invitationCode" to code).toJsonRequestBody()
                                    val response = apiService().bindInvitationCode(body).requestBody()
                                    if (response?.isSuccess == true) {
                                        R.string.bind_code_success.showToastRes()
                                    } else {
                                        R.string.bind_code_fail.showToastRes()
                                    }
                                }
                            }
                        }.apply {
                            showWithReport("bind_code_dia_show_b")
                        }
                    }
                    // Runs after every successful login whether or not the invite dialog was
                    // shown, so the Nuop check above reads the value from before this reset.
                    AppPrefs.resetNuop()
                } else {
                    Analytics.onEvent("login_fail")
                    // A failure only logs and toasts; the dialog stays open for another try and
                    // the callback is not called.
                    R.string.login_fail.showToastRes()
                }
            }
        }

        val content = SpannableStringBuilder(context.getString(R.string.msg_agree_content))
        // Offsets index into msg_agree_content with an exclusive end: this span covers characters
        // 0 to 5, character 6 gets no span, and the next runs from 7 to the end, so a 20-character
        // string yields 0–6 and 7–20.
        content.setSpan(
            UserAgreementSpan(context, this),
            0,
            6,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        content.setSpan(
            PrivacyPolicySpan(context, this),
            7,
            content.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        binding.agreeTip.text = content
        // LinkMovementMethod routes taps on the spans to their onClick; without it the spans would
        // only be coloured.
        binding.agreeTip.movementMethod = LinkMovementMethod.getInstance()

        window?.apply {
            // An empty ColorDrawable replaces the default window background, leaving only the
            // layout's own background visible.
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            // Width is 80% of the screen width, truncated to an int, e.g. 864 px on a 1080 px wide
            // display.
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.8f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    fun setLoginCallback(callback: ((isSuccess: Boolean) -> Unit)?) {
        this.callback = callback
    }

    private class UserAgreementSpan(
        private val context: Context,
        private val dialog: LoginDialog
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            WebViewActivity.start(
                context,
                context.getString(R.string.user_agreement),
                "https://static.example/legal/user_agreement.html"
            )
        }

        /**
         * Keeps ClickableSpan's default link styling and then overrides only the colour; the
         * dialog is used just for its context here.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(dialog.context, R.color.text_yellow)
        }
    }

    private class PrivacyPolicySpan(
        private val context: Context,
        private val dialog: LoginDialog
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            WebViewActivity.start(
                context,
                context.getString(R.string.privacy_policy),
                "https://static.example/legal/privacy-policy.html"
            )
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = ContextCompat.getColor(dialog.context, R.color.text_yellow)
        }
    }

    override fun show() {
        super.show()
        // Logged after super.show(), so the event follows the dialog actually being shown.
        Analytics.onEvent("login_dialog_show")
    }
}

/*
 * A login screen that only lets the user log in after they tick the agreement checkbox. The login
 * button disables itself and shows a loading state while UserManager.login runs. It then either
 * opens MainActivity, passing on any URI this activity was started with, or shows a retry dialog
 * for IllegalArgumentException failures. The agreement text holds two clickable spans that open
 * web pages in WebViewActivity. Back presses are ignored, so the user leaves through close or a
 * successful login.
 */
package com.lorsalin.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.ActivityWxLoginBinding
import com.lorsalin.video.dialog.TipDialog2
import com.lorsalin.video.ui.WebViewActivity
import com.lorsalin.video.ui.viewmodel.UserManager

class WXLoginActivity : BaseActivity() {
    private val mBinding by lazy { ActivityWxLoginBinding.inflate(layoutInflater) }

    override fun showInStatusBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.login.setOnClickListener {
            // The checkbox is reset to unchecked on every onCreate, so the user must agree again
            // each time this screen is created.
            if (!mBinding.checkbox.isChecked) {
                showToast(getString(R.string.login_agree_first))
                return@setOnClickListener
            }
            // Disabling the button blocks a second login while one is still running. The callback
            // re-enables it whatever the result.
            mBinding.login.isEnabled = false
            showLoading(getString(R.string.login_loading))
            UserManager.login(lifecycleScope) { result ->
                mBinding.login.isEnabled = true
                hideLoading()
                if (result.isSuccess) {
                    // This passes on the URI that startWithUri stored in intent.data. Calling
                    // finish keeps back navigation from returning to this screen.
                    MainActivity.launchWithData(this, intent.data)
                    finish()
                } else {
                    // Only IllegalArgumentException failures produce feedback. Any other failure
                    // just re-enables the button with no message.
                    if (result.exceptionOrNull() is IllegalArgumentException) {
                        // The dialog cannot be cancelled and its close control is hidden, so the
                        // retry button is the only way out. That button only dismisses the dialog,
                        // and the user then taps login again.
                        val dialog = TipDialog2(this).apply {
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                        }
                        dialog.setContent(getString(R.string.failed_to_connect_server))
                        dialog.setCloseVisible(false)
                        // The upgrade hint is only added in the promotion build flavor.
                        if (BuildConfig.FLAVOR == "promotion") {
                            dialog.setSubContent(getString(R.string.version_need_upgrade_tips))
                        }
                        dialog.setSingleButton(getString(R.string.login_retry)) {
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                }
            }
        }
        mBinding.close.setOnClickListener { finish() }
        mBinding.checkbox.isChecked = false
        val spannableString = SpannableStringBuilder(getString(R.string.agree_tip))
        // The span ranges are fixed offsets into agree_tip. This span covers characters 0 up to 6
        // and opens the user agreement. The next one runs from 7 to the end and opens the privacy
        // policy. If the string's wording changes, these offsets must be updated to match.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    this@WXLoginActivity,
                    getString(R.string.user_agreement),
                    "https://res.app.example/static/app/user_agreement.html"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                // Calling super first keeps the default link styling and then replaces only the
                // colour with main_color.
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(this@WXLoginActivity, R.color.main_color)
            }
        }, 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    this@WXLoginActivity,
                    getString(R.string.privacy_policy),
                    "https://res.app.example/static/app/privacy-policy.html"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(this@WXLoginActivity, R.color.main_color)
            }
        }, 7, spannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mBinding.agreeTip.text = spannableString
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        mBinding.agreeTip.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun isLightMode(): Boolean {
        return true
    }

    /**
     * Back is swallowed. The close button and a successful login are the only exits.
     */
    override fun onBackPressed() {
    }

    override fun finish() {
        super.finish()
    }

    companion object {
        /**
         * The URI is carried forward and handed to MainActivity after a successful login.
         */
        fun startWithUri(activity: Activity, uri: Uri?) {
            val intent = Intent(activity, WXLoginActivity::class.java)
            intent.data = uri
            activity.startActivity(intent)
        }

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, WXLoginActivity::class.java)
            // Starting an activity from a non-Activity context requires NEW_TASK, or Android
            // rejects the launch.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}

/*
 * Shows the about screen, which sets a version label and builds a welcome text from string
 * resources with the protocol link text appended after it. Two fixed ranges of the appended text
 * become clickable spans, and each one opens WebViewActivity with its own title and page address.
 * Both spans are drawn in colorPrimary. The span offsets are counted from the end of the welcome
 * text, so they depend on the layout of the protocol_links string.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.ActivityAboutBinding

class AboutActivity : BaseActivity() {

    private val mBinding by lazy {
        // Lazy, so it first runs in onCreate once layoutInflater is usable.
        ActivityAboutBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)

        mBinding.appVersion.text = "v1.0.3"

        // The app_welcome format takes the app name for both of its arguments.
        val welStr = getString(R.string.app_welcome, getString(R.string.app_name), getString(R.string.app_name))
        val spStr = SpannableStringBuilder(welStr)
        // start marks where the appended text begins, so the span offsets are relative to it.
        var start = spStr.length
        // The appended text holds two six-character links separated by one character
        val userPro = getString(R.string.protocol_links)
        spStr.append(userPro)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        spStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(this@AboutActivity, getString(R.string.user_protocol), "https://res.example/static/app/user_agreement.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                // super keeps the default link styling, and then only the color is replaced.
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(this@AboutActivity, R.color.colorPrimary)
            }
        }, start, start + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        // This skips the six link characters and the one separator. For example, with a welcome
        // text of length 20, the first span covers 20..26 and the second covers 27..33.
        start += 7
        spStr.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(this@AboutActivity, getString(R.string.privacy_protocol), "https://res.example/static/app/privacy-policy.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(this@AboutActivity, R.color.colorPrimary)
            }
        }, start, start + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mBinding.appWelcome.text = spStr
        // Without LinkMovementMethod, touches on the TextView never reach ClickableSpan.onClick.
        mBinding.appWelcome.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }
}

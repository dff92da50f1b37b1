/*
 * Shows a titled web page inside the app. start packs the title, URL and script flag into the
 * intent, onCreate reads them and loads the page, and back walks the page history before closing.
 */
package com.lorsalin.video.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.ActivityWebViewBinding
import com.lorsalin.video.net.onBaseUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class WebViewActivity : BaseActivity() {
    private val mBinding by lazy { ActivityWebViewBinding.inflate(layoutInflater) }

    override fun isLightMode(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.title.text = intent.getStringExtra(KEY_TITLE)
        mBinding.back.setOnClickListener { onBackPressed() }
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        mBinding.webView.webViewClient = WebViewClient()
        // Pages with scripts (help center) need JavaScript and DOM storage; plain agreement pages don't.
        if (intent.getBooleanExtra(KEY_ENABLE_COMMON, false)) {
            mBinding.webView.settings.javaScriptEnabled = true
            mBinding.webView.settings.domStorageEnabled = true
        }
        // A missing URL extra becomes an empty string, which the rewrite returns as is.
        mBinding.webView.loadUrl(onBaseUrl(intent.getStringExtra(KEY_URL) ?: ""))
    }

    // The page hosts the code names (*.example) are served from the base-URL setting, like the API.
    private fun onBaseUrl(page: String): String {
        // Unparseable text and hosts outside .example come back unchanged; matching hosts keep
        // their path and query on the base URL.
        val url = page.toHttpUrlOrNull() ?: return page
        if (!url.host.endsWith(".example")) return page
        return url.onBaseUrl().toString()
    }

    override fun onBackPressed() {
        if (mBinding.webView.canGoBack()) {
            mBinding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        mBinding.webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_URL = "url"
        private const val KEY_ENABLE_COMMON = "enable_common"

        @JvmStatic
        fun start(context: Context, title: String, url: String, enableCommon: Boolean = false) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_URL, url)
                .putExtra(KEY_ENABLE_COMMON, enableCommon)
            if (context !is Activity) {
                // The platform requires a new-task flag when an activity is started from a
                // non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}

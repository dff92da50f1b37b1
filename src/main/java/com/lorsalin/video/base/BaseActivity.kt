/*
 * Base activity that sets up the status bar in onCreate from two overridable hooks and keeps one
 * loading dialog for showLoading and hideLoading. Subclasses opt into a transparent status bar
 * drawn over the layout, or into dark status bar icons, by overriding the hooks.
 */
package com.lorsalin.video.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lorsalin.video.R
import com.lorsalin.video.dialog.LoadingDialog

open class BaseActivity : AppCompatActivity() {

    /**
     * Built on first use, and both loading methods reuse this one instance.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    open fun isLightMode(): Boolean {
        return false
    }

    open fun showInStatusBar(): Boolean {
        return false
    }

    fun hideLoading() {
        loadingDialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (showInStatusBar()) {
            setShowInStatusBar()
        } else {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // Runs after setShowInStatusBar, which overwrites systemUiVisibility outright, so the
        // light flag is added on top instead of being wiped.
        setLightMode(isLightMode())
    }

    override fun onDestroy() {
        ActivityCleanup.onActivityDestroyed(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key removed below is written by super, so the removal has to come after it.
        super.onSaveInstanceState(outState)
        // 保存Activity状态时，移除自动保存的Fragment状态
        outState.remove("android:support:fragments")
    }

    protected fun setLightMode(lightMode: Boolean) {
        // Below API 23 nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 6.0及以上
            val decorView = window.decorView
            if (lightMode) {
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    protected fun setShowInStatusBar() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun showLoading(message: String? = null) {
        // Dismissing first lets repeated calls just update the message on the single dialog.
        hideLoading()
        loadingDialog.setMessage(message)
        loadingDialog.show()
    }

}

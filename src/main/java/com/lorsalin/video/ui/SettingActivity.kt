/*
 * Settings screen that wires each row of its layout to an action. Two agreement pages and the help
 * page open in WebViewActivity, and about opens AboutActivity. Account unregister and logout first
 * ask for confirmation in a TipDialog2, then call UserManager.logout. Most taps also send an
 * Analytics event, the recommendation switch mirrors a flag in AppPrefs, and the user header
 * follows UserManager.appUserLiveData.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import analytics.Analytics
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.loadImage
import com.lorsalin.video.databinding.ActivitySettingBinding
import com.lorsalin.video.dialog.TipDialog2
import com.lorsalin.video.ui.viewmodel.UserManager

class SettingActivity : BaseActivity() {
    private val mBinding by lazy { ActivitySettingBinding.inflate(layoutInflater) }

    companion object {
        /**
         * Only a Context is needed; no extras go on the Intent, so the screen reads all its state
         * from AppPrefs and UserManager.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.userAgreement.setOnClickListener {
            Analytics.onEvent("setting_user_click")
            WebViewActivity.start(this, getString(R.string.user_agreement), "https://static.example/agreement/user_agreement.html")
        }
        mBinding.privacy.setOnClickListener {
            Analytics.onEvent("setting_privacy_click")
            WebViewActivity.start(this, getString(R.string.privacy), "https://static.example/agreement/privacy-policy.html")
        }
        mBinding.about.setOnClickListener {
            AboutActivity.start(this)
        }
        mBinding.accountUnregister.setOnClickListener {
            Analytics.onEvent("setting_unre_pro_click")
            TipDialog2(this).apply {
                setTitle(getString(R.string.account_unregister))
                setContent(getString(R.string.account_unregister_explain), Gravity.START, 16F)
                // Here the confirming action is the left button and calls logout with false, while
                // the plain logout below uses the default argument; the right button is given no
                // action.
                setLeftButton(getString(R.string.continue_unregister)) {
                    UserManager.logout(false)
                }
                setRightButton(getString(R.string.not_unregister))
            }.show()
        }
        mBinding.helpCenter.setOnClickListener {
            Analytics.onEvent("setting_help_click")
            WebViewActivity.start(this,getString(R.string.qa),getString(R.string.help_center_url),enableCommon = true)
        }
        mBinding.logout.setOnClickListener {
            Analytics.onEvent("setting_logout_click")
            TipDialog2(this).apply {
                setContent(getString(R.string.logout_tip))
                setRightButton(getString(R.string.ok)) {
                   UserManager.logout()
                }
            }.show()
        }

        // The stored value is applied before the listener is attached, so restoring the initial
        // state does not write it back to AppPrefs; after that every toggle is saved at once.
        mBinding.recommendSwitch.isChecked = AppPrefs.isRecoEnabled()
        mBinding.recommendSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppPrefs.setRecoEnabled(isChecked)
        }

        // A null user clears the id and name and shows the bundled head image; a user without an
        // avatar passes an empty string to loadImage rather than getting that image.
        UserManager.appUserLiveData.observe(this) {
            if (it != null) {
                mBinding.id.text = it.id.toString()
                mBinding.name.text = it.name
                mBinding.avatar.loadImage(it.avatar ?: "")
            } else {
                mBinding.id.text = ""
                mBinding.name.text = ""
                mBinding.avatar.setImageResource(R.drawable.head_image)
            }
        }
    }

}

/*
 * A full-screen blocking notice. The start function packs a title, content, an optional second
 * content, a button label and a showLogin flag into intent extras. onCreate reads those extras
 * back into the bound views. The back key is ignored, so the only way to act is the button, which
 * calls UserManager.logout with the flag.
 */
package com.lorsalin.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.DialogForbiddenBinding
import com.lorsalin.video.ui.viewmodel.UserManager

class ForbiddenDialog : BaseActivity() {
    private val mBinding by lazy { DialogForbiddenBinding.inflate(layoutInflater) }

    /**
     * This does not call super, so pressing back does nothing and the screen can only be left
     * through the button.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.title.text = intent.getStringExtra(KEY_TITLE)
        mBinding.content.text = intent.getStringExtra(KEY_CONTENT)
        val content2 = intent.getStringExtra(KEY_CONTENT2)
        // The second text view is only made visible when it has text. A null or empty extra leaves
        // the layout's default visibility unchanged.
        if (!TextUtils.isEmpty(content2)) {
            mBinding.content2.visibility = View.VISIBLE
            mBinding.content2.text = content2
        }
        mBinding.button.text = intent.getStringExtra(KEY_BTN)
        mBinding.button.setOnClickListener {
            // If the extra was never set, the flag read here defaults to false.
            UserManager.logout(intent.getBooleanExtra(KEY_SHOW_LOGIN, false))
        }
    }

    override fun showInStatusBar(): Boolean {
        return true
    }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_CONTENT = "content"
        const val KEY_CONTENT2 = "content2"
        const val KEY_BTN = "btn"
        const val KEY_SHOW_LOGIN = "show_login"

        fun start(
            context: Context, title: String, content: String, content2: String,
            btn: String, showLogin: Boolean
        ) {
            val intent = Intent(context, ForbiddenDialog::class.java)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_CONTENT2, content2)
            intent.putExtra(KEY_BTN, btn)
            intent.putExtra(KEY_SHOW_LOGIN, showLogin)
            // NEW_TASK is added in every case so that start also works from a Context that is not
            // an Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

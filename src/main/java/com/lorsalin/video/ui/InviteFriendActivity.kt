/*
 * Shows the user's invite page: invite code, three reward tiers, an invited-friend list, and share
 * and bind actions. onCreate inflates the binding, wires the click listeners, then builds the
 * adapter before initData, because handleData writes into mAdapter. initData starts loading invite
 * info through InviteViewModel and observes two LiveData streams. Invite info feeds handleData,
 * which caches the code and share URL for the copy and share buttons. A binding result triggers a
 * reload, an analytics event and a toast.
 */
package com.lorsalin.video.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.WeChatManager
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.common.showToast
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.databinding.ActivityInviteFriendBinding
import com.lorsalin.video.dialog.InviteCodeDialog
import com.lorsalin.video.dialog.InviteRuleDialog
import com.lorsalin.video.ui.adapter.InviteAdapter
import com.lorsalin.video.ui.viewmodel.InviteViewModel
import kotlinx.coroutines.launch
import model.InviteInfo
import analytics.Analytics as AdAnalytics

class InviteFriendActivity : BaseActivity() {

    private lateinit var mBinding: ActivityInviteFriendBinding

    private val mViewModel: InviteViewModel by viewModels()

    private lateinit var mAdapter: InviteAdapter

    /**
     * Starts empty and becomes null when the loaded info has no invite code; the copy button puts
     * whatever this holds on the clipboard.
     */
    private var inviteCodeStr: String? = ""

    /**
     * Stays empty until the info loads, so the share buttons pass an empty URL before the first
     * result arrives.
     */
    private var shareUrl: String = ""

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, InviteFriendActivity::class.java))
        }
    }

    /**
     * Only the info observer calls this, with non-null data; reward tiers are read by index 0, 1
     * and 2, one per amount row and friend-count row.
     */
    private fun handleData(inviteInfo: InviteInfo?) {
        inviteCodeStr = inviteInfo?.inviteCode
        shareUrl = inviteInfo?.shareUrl ?: ""
        mBinding.inviteCode.text = inviteInfo?.inviteCode.toString()
        val firstData = inviteInfo?.rewards?.get(0)
        val secondData = inviteInfo?.rewards?.get(1)
        val thirdData = inviteInfo?.rewards?.get(2)
        mBinding.getAmountTips1.text = "${firstData?.amount?.formatWan()}元"
        mBinding.getAmountTips2.text = "${secondData?.amount?.formatWan()}元"
        mBinding.getAmountTips3.text = "${thirdData?.amount?.formatWan()}元"

        mBinding.friendGetAmount1.text = getString(R.string.invite_friend_num, firstData?.count)
        mBinding.friendGetAmount2.text = getString(R.string.invite_friend_num, secondData?.count)
        mBinding.friendGetAmount3.text = getString(R.string.invite_friend_num, thirdData?.count)

        // The empty layout is shown only when the friend list is known to be empty
        if (inviteInfo?.friends?.isEmpty() == true) {
            mBinding.recyclerView.isVisible = false
            mBinding.checkMore.isVisible = false
            mBinding.emptyLayout.isVisible = true

        } else {
            mBinding.recyclerView.isVisible = true
            mBinding.checkMore.isVisible = true
            mBinding.emptyLayout.isVisible = false
            mAdapter.setData(inviteInfo?.friends)
            // Reaching this branch means friends is null or non-empty; a null list counts as none.
            // The "more" button shows only for more than three friends.
            if ((inviteInfo?.friends?.size ?: 0) > 3) {
                mBinding.checkMore.isVisible = true
            } else {
                mBinding.checkMore.isVisible = false
            }
        }

        // The listener is reassigned on every refresh; a click hides the button and asks the
        // adapter to show the full list.
        mBinding.checkMore.setOnClickListener {
            mBinding.checkMore.isVisible = false
            mAdapter.expandList()
        }
    }

    private fun initAdapter() {
        // The adapter's callback reloads all invite info, and the result arrives through the same
        // observer as the first load.
        mAdapter = InviteAdapter(this, {
            lifecycleScope.launch {
                mViewModel.loadInviteInfo()
            }
        })
        mBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        mBinding.recyclerView.adapter = mAdapter
    }

    private fun initData() {
        // The load starts before the observers attach; LiveData still delivers its latest value
        // once observing begins.
        loadInfo()
        mViewModel.inviteInfoLiveData.observe(this, {
            if (it != null) {
                handleData(it)
            }
        })
        // Every binding result, success or not, reloads the info. Only an explicit true counts as
        // success, so null or false logs the fail event and shows the fail toast.
        mViewModel.bindingCodeLiveData.observe(this, {
            loadInfo()
            AdAnalytics.onEvent(
                if (it == true) {
                    "invite_bind_success"
                } else {
                    "invite_bind_fail"
                }
            )
            (
                if (it == true) {
                    R.string.fill_invite_code_success
                } else {
                    R.string.fill_invite_code_fail
                }
            ).showToastRes()
        })
    }

    private fun loadInfo() {
        lifecycleScope.launch {
            mViewModel.loadInviteInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityInviteFriendBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.back.setOnClickListener {
            onBackPressed()
        }

        mBinding.inviteCodeCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the cached code rather than reading the text shown on screen.
            val clipData: ClipData = ClipData.newPlainText("label", inviteCodeStr)
            clipboard.setPrimaryClip(clipData)
            showToast("邀请码已复制")
        }

        mBinding.wechatShare.setOnClickListener {
            AdAnalytics.onEvent("wechat_share_click")
            // The first argument is true for the chat button and false for the moments button.
            WeChatManager.shareLink(true,shareUrl)
        }

        mBinding.momentShare.setOnClickListener {
            AdAnalytics.onEvent("moment_share_click")
            WeChatManager.shareLink(false,shareUrl)
        }

        mBinding.inviteRule.setOnClickListener {
            AdAnalytics.onEvent("invi_rule_click")
            InviteRuleDialog(this).show()
        }

        mBinding.fillInviteCode.setOnClickListener {
            AdAnalytics.onEvent("invi_fill_code_click")
            // The dialog hands back the entered code, and the outcome reaches the user through the
            // bindingCodeLiveData observer in initData.
            InviteCodeDialog(this) {
                lifecycleScope.launch {
                    mViewModel.bindInviteCode(it)
                }
            }.showWithReport("bind_code_dia_show_p")
        }

        // mAdapter is lateinit and handleData uses it, so the adapter must exist before initData
        // lets observers deliver data.
        initAdapter()
        initData()
    }

    override fun showInStatusBar(): Boolean {
        return true
    }

}

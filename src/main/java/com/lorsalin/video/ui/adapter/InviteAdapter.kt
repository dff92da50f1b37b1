/*
 * Shows invited friends as rows, each with three reward tiers (left, center, right) whose statuses
 * drive a progress bar, amounts and claim buttons. setData keeps the full list but shows at most
 * three rows until expandList shows the rest, and both rebind every row. Binding a row reads tiers
 * 0 to 2 from the friend's rewards and wires each status button to claimReward, but only when that
 * tier is claimable. A claim plays a reward video, then posts the claim from the activity's
 * lifecycle scope. On success it updates coins, reports events, calls onRewardClaimed and opens a
 * dialog.
 */
package com.lorsalin.video.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.common.formatWan
import com.lorsalin.video.common.showToastRes
import com.lorsalin.video.databinding.LayoutIncomeItemBinding
import com.lorsalin.video.dialog.InviteRewardDialog
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.toJsonRequestBody
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import kotlinx.coroutines.launch
import invite.InviteFriend
import invite.InviteReward2
import analytics.Analytics

/**
 * Every data change here rebinds all rows through notifyDataSetChanged, which the lint suppression
 * covers; the host learns of each successful claim only through onRewardClaimed.
 */
@SuppressLint("NotifyDataSetChanged")
class InviteAdapter(private val context: Context, val onRewardClaimed: () -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<LayoutIncomeItemBinding>>() {

    /**
     * Rows currently on screen. This can be a shortened subset of mFullList until expandList is
     * called.
     */
    private val mInviteUserList = ArrayList<InviteFriend>()
    /**
     * Every friend from the last setData call, with null giving an empty list; expandList copies
     * all of it into the shown rows.
     */
    private val mFullList = ArrayList<InviteFriend>()
    /**
     * Cast once at construction, so the context passed in must be a BaseActivity or creating the
     * adapter throws; both the reward ad and the claim coroutine use it.
     */
    private val activity: BaseActivity = context as BaseActivity

    /**
     * Tier status codes compared against InviteReward2.status: 0 means not reached, 1 means
     * waiting to be claimed, 2 means already claimed. Only CAN lets a click start a claim.
     */
    companion object {
        const val CANNOT = 0 //未达成
        const val CAN = 1 //待领取
        const val GET = 2 //已领取
    }

    /**
     * Shows every friend, undoing the three-row cap that setData applies. Called before any
     * setData, it shows nothing, because mFullList is still empty.
     */
    fun expandList() {
        mInviteUserList.clear()
        mInviteUserList.addAll(mFullList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mInviteUserList.size

    /**
     * The claim request is sent only from onAdFinished, so an ad error never claims. The
     * tier argument is the tier number 1 to 3, so a center claim logs "invi_rev_get_s_2".
     */
    fun claimReward(inviteReward: InviteReward2, invitationId: Long, tier: Int) {
        AdManager.showRewardVideo(activity, object : RewardAdHandler() {
            override fun onAdFailed(slotId: String) {
                super.onAdFailed(slotId)
                R.string.ad_error.showToastRes()
            }

            override fun onAdFinished() {
                super.onAdFinished()
                // Launched in the activity's lifecycle scope, so the request is cancelled if the
                // activity is destroyed before it returns.
                activity.lifecycleScope.launch {
                    val reward =
                        apiService().claimInvitationAward(
                            mapOf(
                                "invitationId" to invitationId,
                                "price" to inviteReward.price,
                                "invitationEventId" to inviteReward.eventId,
                            ).toJsonRequestBody()
                        ).requestSimple()
                    // A null result only shows a retry toast; coins, tasks, the host callback and
                    // the dialog are touched only for a non-null reward.
                    if (reward != null) {

                        EventReporter.reportCoinEarned(reward)

                        EventReporter.reportCoinEarnedAd(reward)
                        EventReporter.reportCoinEarnedTotal(reward)

                        // The local balance is raised by the reported amount before
                        // onRewardClaimed runs.
                        UserManager.addCoins(reward)
                        TaskManager.clearDvgTasks()
                        onRewardClaimed()
                        Analytics.onEvent("invi_rev_get_s_$tier")

                        InviteRewardDialog(activity, reward).show()
                    } else {
                        R.string.claim_failed_retry.showToastRes()
                    }
                }
            }
        })
    }

    /**
     * Null counts as an empty list. Example: with five friends, mFullList holds all five while the
     * rows show the first three until expandList runs; with three or fewer, all of them are shown
     * at once.
     */
    fun setData(list: List<InviteFriend>?) {

        mFullList.clear()
        list?.let { mFullList.addAll(it) }

        val shown = ArrayList<InviteFriend>()
        val size = list?.size ?: 0
        if (size > 3) {
            // The !! holds because size can be above 3 only when list is non-null.
            shown.addAll(list!!.subList(0, 3))
        } else {
            list?.let { shown.addAll(list) }
        }
        mInviteUserList.clear()
        mInviteUserList.addAll(shown)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: BaseViewHolderWithBinding<LayoutIncomeItemBinding>,
        position: Int
    ) {
        val binding = holder.binding

        val invite = mInviteUserList[position]

        Glide.with(context).load(invite.avatar).into(binding.avatar)
        binding.nickname.text = invite.nickname

        // Tiers are read by index: 0 is the left column, 1 the center and 2 the right. A null
        // rewards list leaves all three null, so each column gets the null case in the setters
        // below.
        val rewards = invite.rewards
        val reward1 = rewards?.get(0)
        val reward2 = rewards?.get(1)
        val reward3 = rewards?.get(2)

        setProgress(binding, reward1, reward2, reward3)
        setRedAmount(binding, reward1, reward2, reward3)
        setBtnStatus(binding, reward1, reward2, reward3)

        // Listeners are set again on each bind, so they capture this row's rewards; a click on a
        // tier whose status is not CAN does nothing. A missing invitationId is sent as 0.
        binding.leftStatus.setOnClickListener {
            if (reward1 != null && reward1.status == CAN) {
                claimReward(reward1, invite.invitationId ?: 0, 1)
            }
        }
        binding.centerStatus.setOnClickListener {
            if (reward2 != null && reward2.status == CAN) {
                claimReward(reward2, invite.invitationId ?: 0, 2)
            }
        }
        binding.rightStatus.setOnClickListener {
            if (reward3 != null && reward3.status == CAN) {
                claimReward(reward3, invite.invitationId ?: 0, 3)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolderWithBinding<LayoutIncomeItemBinding> {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the view itself.
        val binding = LayoutIncomeItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return BaseViewHolderWithBinding(binding)
    }

    /**
     * Styles each tier's status text, dot and done mark. GET shows the done mark with gray text
     * and background, CAN shows the dot with the main text color, and CANNOT shows the dot with no
     * background. A null reward or any other status matches no branch, so that column's views stay
     * as they were.
     */
    private fun setBtnStatus(
        binding: LayoutIncomeItemBinding,
        reward1: InviteReward2?,
        reward2: InviteReward2?,
        reward3: InviteReward2?
    ) {
        when (reward1?.status) {
            GET -> {
                binding.leftDot.visibility = View.GONE
                binding.leftDone.visibility = View.VISIBLE
                binding.leftStatus.text = "已获得"
                binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.color_txt5))
                binding.leftStatus.setBackgroundResource(R.drawable.bg_invite_gray)
            }

            CAN -> {
                binding.leftDot.visibility = View.VISIBLE
                binding.leftDone.visibility = View.GONE
                binding.leftStatus.text = "待领奖"
                binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.main_txt))
                binding.leftStatus.setBackgroundResource(R.drawable.bg_invite_with)
            }

            CANNOT -> {
                binding.leftDot.visibility = View.VISIBLE
                binding.leftDone.visibility = View.GONE
                binding.leftStatus.text = "未达成"
                binding.leftStatus.setTextColor(ContextCompat.getColor(context, R.color.color_txt5))
                binding.leftStatus.setBackgroundResource(0)
            }
        }

        when (reward2?.status) {
            GET -> {
                binding.centerDot.visibility = View.GONE
                binding.centerDone.visibility = View.VISIBLE
                binding.centerStatus.text = "已获得"
                binding.centerStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_txt5
                    )
                )
                binding.centerStatus.setBackgroundResource(R.drawable.bg_invite_gray)
            }

            CAN -> {
                binding.centerDot.visibility = View.VISIBLE
                binding.centerDone.visibility = View.GONE
                binding.centerStatus.text = "待领奖"
                binding.centerStatus.setTextColor(ContextCompat.getColor(context, R.color.main_txt))
                binding.centerStatus.setBackgroundResource(R.drawable.bg_invite_with)
            }

            CANNOT -> {
                binding.centerDot.visibility = View.VISIBLE
                binding.centerDone.visibility = View.GONE
                binding.centerStatus.text = "未达成"
                binding.centerStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_txt5
                    )
                )
                binding.centerStatus.setBackgroundResource(0)
            }
        }

        when (reward3?.status) {
            GET -> {
                binding.rightDot.visibility = View.GONE
                binding.rightDone.visibility = View.VISIBLE
                binding.rightStatus.text = "已获得"
                binding.rightStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_txt5
                    )
                )
                binding.rightStatus.setBackgroundResource(R.drawable.bg_invite_gray)
            }

            CAN -> {
                binding.rightDot.visibility = View.VISIBLE
                binding.rightDone.visibility = View.GONE
                binding.rightStatus.text = "待领奖"
                binding.rightStatus.setTextColor(ContextCompat.getColor(context, R.color.main_txt))
                binding.rightStatus.setBackgroundResource(R.drawable.bg_invite_with)
            }

            CANNOT -> {
                binding.rightDot.visibility = View.VISIBLE
                binding.rightDone.visibility = View.GONE
                binding.rightStatus.text = "未达成"
                binding.rightStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_txt5
                    )
                )
                binding.rightStatus.setBackgroundResource(0)
            }
        }
    }

    /**
     * Fills the bar up to the highest tier that is claimable or claimed, checked from the right:
     * tier 3 gives 100, tier 2 gives 60, tier 1 gives 10 and none gives 0. Example: left GET,
     * center CAN and right CANNOT gives 60. Once a higher tier matches, lower tiers are not looked
     * at.
     */
    private fun setProgress(
        binding: LayoutIncomeItemBinding,
        reward1: InviteReward2?,
        reward2: InviteReward2?,
        reward3: InviteReward2?
    ) {
        val progress = when {
            reward3?.status == GET || reward3?.status == CAN -> 100
            reward2?.status == GET || reward2?.status == CAN -> 60
            reward1?.status == GET || reward1?.status == CAN -> 10
            else -> 0
        }

        // The max is set on every bind, so the values above read as percent.
        binding.progressBar.setMaxProgress(100f)
        binding.progressBar.setProgress(progress)
    }

    private fun setRedAmount(
        binding: LayoutIncomeItemBinding,
        reward1: InviteReward2?,
        reward2: InviteReward2?,
        reward3: InviteReward2?
    ) {
        // Each column shows its own tier's price through formatWan, after the yuan sign.
        binding.leftAmount.text = "¥${reward1?.price?.formatWan()}"
        binding.centerAmount.text = "¥${reward2?.price?.formatWan()}"
        binding.rightAmount.text = "¥${reward3?.price?.formatWan()}"
    }

}

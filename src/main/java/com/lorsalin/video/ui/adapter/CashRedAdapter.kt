/*
 * Lists cash red reward items and turns a click on each into an action chosen by the item's status
 * code. Statuses 0 and 6 request a reward claim in the activity's lifecycleScope, then open a
 * RewardDialog in plain or video mode. Status 2 opens a dialog for the current round. When that
 * dialog is dismissed, locate receives the clicked position and the first unclaimed index. Other
 * statuses only show a toast or do nothing.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.databinding.ItemReceiveCashBinding
import com.lorsalin.video.dialog.CurrentCircleRewardDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.ui.viewmodel.TaskManager
import task.AppTaskDto
import kotlinx.coroutines.launch

class CashRedAdapter(private val context: Context, private val locate: (Int, Int) -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<ItemReceiveCashBinding>>() {

    private val mAppCashRewards: ArrayList<AppTaskDto.CashRedItem> = ArrayList()
    /**
     * Returns -1 when no item has status 0. Both the current-circle dialog flag and locate's
     * second argument take this value.
     */
    private fun getTargetPosition(): Int {
        return mAppCashRewards.indexOfFirst { it.status == 0 }
    }

    /**
     * The dialog round is position + 1 (position 0 shows round 1). context
     * must be a BaseActivity that is also a LifecycleOwner, or the casts throw.
     */
    private fun showRewardDialog(position: Int, isVideo: Boolean) {
        (context as BaseActivity).showLoading()
        (context as LifecycleOwner).lifecycleScope.launch {
            // The ad unit id and the eCPM string come from the current reward ad. Both become
            // empty strings when getRewardAd returns null.
            with(apiService()) {
                // A null response is replaced by MaxAppReward.empty(), so the dialog is still
                // shown, built from that empty reward.
                val result = claimMaxReward(
                    "DVT0001",
                    AdManager.getRewardAd()?.unitId ?: "",
                    AdManager.getRewardAd()?.ecpm?.toInt()?.toString() ?: ""
                ).requestSimple() ?: MaxAppReward.empty()
                (context as BaseActivity).hideLoading()
                // Only a failed claim triggers TaskManager.requestTasks(false). setTrackingParam
                // gets the 0-based position while setRound gets the 1-based round.
                RewardDialog(
                    context,
                    "DVT0001",
                    result.redAmount,
                    result.onlyRedAmount,
                    result.coinAmount,
                    { claim -> if (claim.isFailure) TaskManager.requestTasks(false) }).setRound(position + 1)
                    .setTitleRes(if (isVideo) R.string.reward_mode1 else R.string.reward_mode2)
                    .setDesc(if (isVideo) R.string.reward_mode1_desc else null)
                    .setMainButton(if (isVideo) R.string.mode3 else R.string.mode2)
                    .setTrackingParam(position)
                    .show()
            }
        }
    }

    override fun getItemCount() = mAppCashRewards.size

    /**
     * A null list is treated as empty.
     */
    fun setData(data: List<AppTaskDto.CashRedItem>?) {
        mAppCashRewards.clear()
        mAppCashRewards.addAll(data.orEmpty())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemReceiveCashBinding>, position: Int) {
        with(holder.binding) {
            val item = mAppCashRewards[position]
            rewardItem.setStatus(item.status, item.round, item.amount, item.progress)
            // The listener is reattached on every bind and captures this bind's position and item,
            // so the click acts on the data as it was at bind time.
            root.setOnClickListener {
                // Status 0 opens the non-video dialog with the mode2 button and no description.
                // Status 6 opens the video dialog with a description and the mode3 button. Any
                // status other than 0, 1, 2 and 6 ignores the click.
                when (item.status) {
                    0 -> {
                        showRewardDialog(position, false)
                    }

                    1 -> {
                        R.string.req_one_by_one.showToastResGravity()
                    }

                    2 -> {
                        CurrentCircleRewardDialog(
                            context,
                            item.round,
                            item.amount,
                            getTargetPosition() < 0
                        ).apply {
                            // getTargetPosition is evaluated again at dismiss time, so it reflects
                            // any setData that ran while the dialog was open.
                            setOnDismissListener {
                                locate(position, getTargetPosition())
                            }
                        }.show()
                    }

                    6 -> {
                        showRewardDialog(position, true)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemReceiveCashBinding> {
        // attachToRoot is false because the RecyclerView adds item views to itself.
        val binding = ItemReceiveCashBinding.inflate(LayoutInflater.from(context), parent, false)
        return BaseViewHolderWithBinding(binding)
    }

}

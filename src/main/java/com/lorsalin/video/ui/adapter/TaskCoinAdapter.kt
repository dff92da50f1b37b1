/*
 * Shows at most one row, for a single coin task, with a countdown that disables its action button.
 * setData stores the task and the top flag. Each bind records the row's leftTime view, so onTick
 * can write the remaining time straight into it. onTick also flips mIsEnable and rebinds, and the
 * bind copies that flag onto the button. The click handler is attached once per holder and reads
 * mCoinAppTask when clicked, so it always acts on the current task.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.dpToPx
import com.lorsalin.video.common.formatDuration
import com.lorsalin.video.databinding.ItemTaskCoinBinding
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.ui.OnTaskActionListener
import analytics.Analytics

class TaskCoinAdapter(private val context: Context, private val listener: OnTaskActionListener) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemTaskCoinBinding>>() {
    private var mCoinAppTask: AppTask? = null

    /**
     * Refers to the leftTime view of the most recently bound row. It stays null until the first
     * bind, so an earlier onTick only changes the enable flag.
     */
    private var mLeftTimeView: TextView? = null

    /**
     * Stays false while the countdown is above zero. It reaches the button only through
     * onBindViewHolder.
     */
    private var mIsEnable = true

    override fun getItemCount(): Int {
        // There is one row when a task is set and none when setData was given null.
        return if (mCoinAppTask != null) 1 else 0
    }

    /**
     * A time of zero or less ends the countdown: the label is hidden and the button is enabled. A
     * positive time is formatted and shown, and the button is disabled. Both paths rebind so the
     * button picks up the new flag.
     */
    fun onTick(time: Long) {
        if (time <= 0) {
            mIsEnable = true
            mLeftTimeView?.visibility = View.GONE
            notifyDataSetChanged()
        } else {
            mIsEnable = false
            mLeftTimeView?.text = time.formatDuration()
            mLeftTimeView?.visibility = View.VISIBLE
            notifyDataSetChanged()
        }
    }

    fun setData(coin: AppTask?, top: Boolean) {
        this.mCoinAppTask = coin
        mTop = top
        notifyDataSetChanged()
    }

    private var mTop = false

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemTaskCoinBinding>, position: Int) {
        val binding = holder.binding
        // A top row sits flush with no top margin, while other rows get 10dp converted to pixels.
        // Both branches write the margin because recycled views keep the old value.
        if (mTop) {
            binding.root.setBackgroundResource(R.drawable.shape_bg_top_task_item)
            binding.root.apply {
                // Requires the row's layout params to be MarginLayoutParams; the cast fails
                // otherwise.
                val layoutParams = binding.root.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 0
                this.layoutParams = layoutParams
            }
        } else {
            binding.root.setBackgroundResource(R.drawable.shape_bg_task_item)
            binding.root.apply {
                val layoutParams = binding.root.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 10f.dpToPx().toInt()
                this.layoutParams = layoutParams
            }
        }
        mLeftTimeView = binding.leftTime
        binding.action.isEnabled = mIsEnable
        val coin = mCoinAppTask
        coin?.let {
            binding.title.text = coin.title
            val total = coin.target
            // The bar shows what remains rather than what is done. For example, target 10 and
            // progress 4 give (10 - 4) * 100 / 10 = 60, and the label shows 6.
            binding.progress.progress = ((total - coin.progress) * 100f / total).toInt()
            binding.left.text = context.getString(R.string.task_get_gold_action, total - coin.progress)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemTaskCoinBinding> {
        // The trailing lambda gets the new binding and hooks the action button once per holder
        // instead of on every bind.
        return BaseViewHolderWithBinding(ItemTaskCoinBinding.inflate(LayoutInflater.from(context), parent, false)) {
            it.action.setOnClickListener {
                onGetGoldClick(it)
            }
        }
    }

    private fun onGetGoldClick(view: View) {
        // The analytics event fires only for this one task code. The listener below is called for
        // any task that is set.
        if (mCoinAppTask?.taskCode == "DVG0001") {
            Analytics.onEvent("video_get_gold_click")
        }
        mCoinAppTask?.apply {
            listener.onTaskClick(this)
        }
    }
}

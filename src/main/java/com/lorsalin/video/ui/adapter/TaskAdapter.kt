/*
 * Shows a list of tasks in a RecyclerView, one row per AppTask. setData replaces the whole list
 * together with a flag that gives the first row a distinct background. Each bind fills the title,
 * the reward, a progress count with a coloured current value and a progress bar. It also sets an
 * action button that sends the row's task to the listener and shows a finished or a claimable
 * look.
 */
package com.lorsalin.video.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.isDoubleClick
import com.lorsalin.video.databinding.ItemTaskBinding
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.ui.OnTaskActionListener
import com.lorsalin.video.utils.SpanUtils

class TaskAdapter(private val context: Context, private val listener: OnTaskActionListener) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemTaskBinding>>() {
    private val mData = mutableListOf<AppTask>()

    override fun getItemCount(): Int {
        return mData.size
    }
    /**
     * When true, only the row at position 0 gets the top background; set by setData and read on
     * every bind.
     */
    private var mTop = false

    fun setData(data: List<AppTask>?, top: Boolean) {
        mData.clear()
        // A null list is treated as empty, so the adapter then shows no rows.
        mData.addAll(data ?: listOf())
        mTop = top
        // A full refresh is used because the list is replaced as a whole.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemTaskBinding>, position: Int) {
        val binding = holder.binding
        // Both branches set a background because a recycled row keeps whatever the previous bind
        // gave it.
        if (mTop && position == 0) {
            binding.root.setBackgroundResource(R.drawable.shape_bg_top_task_item)
        } else {
            binding.root.setBackgroundResource(R.drawable.shape_bg_task_item)
        }
        val task = mData[position]
        binding.title.text = task.title
        binding.rewardValue.text = "+${task.rewardValue}元"
        binding.left.text = SpanUtils().append(task.progress.toString()).setForegroundColor(ContextCompat.getColor(context, R.color.color_yellow_501B00FF))
            .append("/${task.target}")
            .create()
        // The bar takes a percentage, e.g. progress 3 of target 10 gives 3 * 100 / 10 = 30.
        binding.progress.setProgress((task.progress * 100f / task.target).toInt())
        // The listener is set again on each bind so that a recycled holder reports the task at its
        // current position, not an earlier one.
        binding.action.setOnClickListener {
            // A click that isDoubleClick reports for this view is dropped, so the listener gets no
            // second call.
            if (it.isDoubleClick()) {
                return@setOnClickListener
            }
            listener.onTaskClick(task)
        }

        // Completed tasks and open ones swap both text and background, so recycled buttons never
        // mix the two states.
        if (task.isCompleted()) {
            binding.action.setText(R.string.task_status_over)
            binding.action.setBackgroundResource(R.drawable.shape_progress_stroke_error_bg)
        } else {
            binding.action.setText(R.string.task_status_receive)
            binding.action.setBackgroundResource(R.drawable.shape_progress_stroke_normal_bg)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemTaskBinding> {
        return BaseViewHolderWithBinding(ItemTaskBinding.inflate(LayoutInflater.from(context), parent, false))
    }
}

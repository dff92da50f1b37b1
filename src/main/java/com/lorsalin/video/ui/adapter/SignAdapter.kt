/*
 * Lists daily sign-in rewards, each cell showing its reward value and day number. An available
 * cell gets a badge that wobbles endlessly through a ValueAnimator kept in the badge's tag, plus a
 * breathing effect on the value. Other cells hide the badge and stop the breathing. Each cell's
 * attach listener restarts or cancels that animator as the cell enters and leaves the window, and
 * a click hands the current item to taskClicked.
 */
package com.lorsalin.video.ui.adapter

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.removeFromParent
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.common.stopBreath
import com.lorsalin.video.databinding.ItemSignBinding
import model.SignInfo.SignItem

@SuppressLint("NotifyDataSetChanged")
class SignAdapter(private val context: Context, private val taskClicked: (SignItem) -> Unit) :
    RecyclerView.Adapter<BaseViewHolderWithBinding<ItemSignBinding>>() {
    private val mData = ArrayList<SignItem>()
    private var mGuide: View? = null

    override fun getItemCount(): Int = mData.size

    /**
     * Replaces all items, with null giving an empty list, and rebinds every cell.
     */
    fun setData(list: List<SignItem>?) {
        mData.clear()
        mData.addAll(list ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: BaseViewHolderWithBinding<ItemSignBinding>,
        position: Int
    ) {
        val binding = holder.binding
        val item = mData[position]

        binding.rewardValue.text = item.reward.toString()
        binding.rewardDay.text = "${item.day}日"

        // 动画
        val existAnim = binding.rewardBadge.tag as? ValueAnimator
        // A recycled holder may still hold the previous item's animator in the tag; cancelling it
        // first keeps two animators from both setting the badge rotation.
        existAnim?.cancel()

        // 默认任务不闪烁 否则开始闪烁
        if (item.isAvailable()) {
            binding.rewardBadge.visibility = View.VISIBLE

            // Rotates the badge through 0, -5, 5 and 0 degrees every 1000 ms, repeating with no
            // end.
            val anim = ValueAnimator.ofFloat(0f, -5f, 5f, 0f).apply {
                duration = 1000
                interpolator = LinearInterpolator()
                addUpdateListener {
                    binding.rewardBadge.rotation = it.animatedValue as Float
                }
                repeatCount = ValueAnimator.INFINITE
                start()
            }
            // Kept in the tag so the next bind and the attach listener can find it.
            binding.rewardBadge.tag = anim

            binding.rewardValue.startBreath()

        } else {
            // The cancelled animator stays in the tag, but GONE keeps the attach listener from
            // restarting it.
            binding.rewardBadge.visibility = View.GONE
            binding.rewardValue.stopBreath()

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolderWithBinding<ItemSignBinding> {

        val holder = BaseViewHolderWithBinding<ItemSignBinding>(
            ItemSignBinding.inflate(LayoutInflater.from(context), parent, false)
        )

        // The endless badge animator runs only while the cell is attached, so a closed list lets
        // it and its views go.
        holder.binding.rewardBadge.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Restarts only a visible, stopped badge, so cells bound as unavailable stay still.
            override fun onViewAttachedToWindow(v: View) {
                (v.tag as? ValueAnimator)?.takeIf { v.visibility == View.VISIBLE && !it.isRunning }?.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                (v.tag as? ValueAnimator)?.cancel()
            }
        })

        // Set once per holder, so the item is looked up by position when clicked. NO_POSITION (-1)
        // means the cell has no current position, and the click is then ignored.
        holder.itemView.setOnClickListener {
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition > RecyclerView.NO_POSITION) {
                val item = mData[adapterPosition]
                taskClicked.invoke(item)
                mGuide?.removeFromParent()
            }
        }

        return holder
    }

}

/*
 * Backs a paged feed of video quiz items. Each row sets a video URL on a TikTokVideoView and shows
 * a question with two answer buttons. Every bound video view is collected so that releaseAll can
 * release them all together. Answer taps go through AnswerClickListener: it finds the item via the
 * view's tag, records the first choice, recolours that answer and reports whether it was right
 * through receiveReward, and any later tap only shows a toast. Binding rebuilds the answer colours
 * from the item's stored selection, so recycled rows show the recorded choice.
 */
package com.lorsalin.video.ui.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseViewHolderWithBinding
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.databinding.ItemVideoBinding
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import com.lorsalin.video.entity.Video as AnswerItem

class VideoAdapter(private val receiveReward: (Boolean) -> Unit) : RecyclerView.Adapter<BaseViewHolderWithBinding<ItemVideoBinding>>() {
    private val data = mutableListOf<AnswerItem>()
    /**
     * A set, so a recycled video view that is bound again is held only once. Views stay here until
     * releaseAll, even after their rows scroll away.
     */
    private val videoViewSet = mutableSetOf<TikTokVideoView>()

    fun releaseAll() {
        videoViewSet.forEach {
            it.release()
        }
        // Emptied after releasing, so later binds start a new collection and nothing is released
        // twice.
        videoViewSet.clear()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): AnswerItem {
        return data[position]
    }

    fun setData(list: List<AnswerItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<AnswerItem>) {
        // The start index is taken before appending. For example, 5 existing items plus 3 new ones
        // notify an insert at position 5 with count 3.
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolderWithBinding<ItemVideoBinding> {
        return BaseViewHolderWithBinding(ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    /**
     * Declared inner so it can reach receiveReward and updateAnswer of the adapter.
     */
    inner class AnswerClickListener(private val answerView: TextView, private val checkView: ImageView) : View.OnClickListener {
        override fun onClick(view: View) {
            val tag = answerView.tag
            if (tag is AnswerItem) {
                // A null selectedAnswer means the item is not yet answered. isRight is read after
                // selectAnswer so that it reflects this choice, and receiveReward gets true only
                // when isRight is true, with null counting as false.
                if (tag.selectedAnswer == null) {
                    tag.selectAnswer(answerView.text.toString())
                    updateAnswer(answerView, checkView, tag.isRight)
                    receiveReward.invoke(tag.isRight == true)
                } else {
                    R.string.answered_toast.showToastResGravity(Gravity.CENTER)
                }
            }
        }
    }

    /**
     * Three states: true and false show the right or wrong style, while null resets to the neutral
     * look and clears the check icon by passing resource 0.
     */
    private fun updateAnswer(item: TextView, check: ImageView, isRight: Boolean?) {
        if (isRight == true) {
            item.setBackgroundResource(R.drawable.shape_bg_bg_answer_right)
            check.setImageResource(R.drawable.ic_answer_right)
        } else if (isRight == false) {
            item.setBackgroundResource(R.drawable.shape_bg_bg_answer_error)
            check.setImageResource(R.drawable.ic_answer_error)
        } else {
            item.setBackgroundResource(R.drawable.shape_bg_bg_answer_normal)
            check.setImageResource(0)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolderWithBinding<ItemVideoBinding>, position: Int) {
        val answerItem = data[position]
        val binding = holder.binding
        binding.videoView.tag = position
        videoViewSet.add(binding.videoView)
        binding.videoView.setUrl(answerItem.playUrl)
        // pauseVideo is called for every row except position 0, so only the first item is left
        // unpaused after its URL is set.
        if (position > 0) {
            binding.videoView.pauseVideo()
        }
        binding.question.text = answerItem.question
        // The item is put on both answer views so the click listener can find it when clicked
        // without keeping a position.
        binding.answer1.tag = answerItem
        binding.answer2.tag = answerItem
        val answerViewList = arrayOf<AppCompatTextView>(binding.answer1, binding.answer2).asList()
        val imageViewList = listOf(binding.check1, binding.check2)
        val answerList = answerItem.answers
        // Answers are wired only when their count equals the two answer views; for any other count
        // the views keep what they had before.
        if (answerList.size == answerViewList.size) {
            // indexOf gives -1 when nothing is selected, so every answer is drawn neutral. With
            // answers [A, B] and B selected, index is 1: answer2 shows isRight and answer1 stays
            // neutral.
            val index = answerList.indexOf(answerItem.selectedAnswer)
            answerList.forEachIndexed { i, answer ->
                answerViewList[i].text = answer
                val item = answerViewList[i]
                val imageItem = imageViewList[i]
                // A new listener is made on each bind and tied to this row's answer and check
                // views.
                item.setOnClickListener(AnswerClickListener(item, imageItem))
                updateAnswer(item, imageItem, if (index == i) {
                    answerItem.isRight
                } else {
                    null
                })
            }
        }
    }
}

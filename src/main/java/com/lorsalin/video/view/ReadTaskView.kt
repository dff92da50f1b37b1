/*
 * Renders one reading-task row from an AppTask: an icon plus a status label whose text and
 * background depend on task.status. The three-argument constructor inflates the binding into this
 * view. setData stores the task as the view's tag and then fills the icon and label.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorsalin.video.R
import com.lorsalin.video.databinding.LayoutReadTaskBinding
import com.lorsalin.video.entity.AppTask

class ReadTaskView : ConstraintLayout{
    private val mBinding :LayoutReadTaskBinding

    constructor(context : Context):this(context,null)
    constructor(context : Context,attrs : AttributeSet?):this(context,attrs,0)
    constructor(context : Context, attrs : AttributeSet?, defStyleAttr : Int):super(context, attrs, defStyleAttr){
        mBinding = LayoutReadTaskBinding.inflate(LayoutInflater.from(context),this)
    }

    /**
     * Returns the icon's left edge in pixels relative to this view, which stays 0 until the view
     * has been laid out.
     */
    fun getGap() = mBinding.redIconStatus.left

    fun setData(task:AppTask){
        this.mBinding.let {
            this.tag = task
            // Status codes other than 0, 1 and 2 leave the icon and label showing whatever they
            // held before.
            when(task.status){
                0->{//未开启
                    it.redIconStatus.setImageResource(R.drawable.icon_task_running)
                    it.redStatus.setText(R.string.gut_feeling)
                    it.redStatus.setBackgroundResource(R.drawable.bg_not_started)
                }
                1->{//未完成
                    it.redIconStatus.setImageResource(R.drawable.icon_task_running)
                    // target is divided by 60 and then by 1000, so a target of 1800000 is shown as
                    // "30分钟".
                    it.redStatus.text = "${task.target/ 60 / 1000}分钟"
                    it.redStatus.setBackgroundResource(R.drawable.bg_not_completed)
                }
                2->{//已完成
                    it.redIconStatus.setImageResource(R.drawable.icon_task_good)
                    it.redStatus.setText(R.string.done)
                    it.redStatus.setBackgroundResource(R.drawable.bg_completed)
                }
            }
        }
    }
}

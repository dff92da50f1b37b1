/*
 * Shows one hourly reward slot: an hour label and, picked by a status code, a status icon together
 * with a pulsing button, the reward amounts or nothing extra. The three-argument constructor
 * inflates the layout into this view once, and the two shorter constructors delegate to it. Each
 * setStatus call then rewrites the time text and color and resets the visibility of the red, gold
 * and button groups.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.formatCents
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.databinding.LayoutRewardItemBinding

class GetRewardItemView : ConstraintLayout {
    private val binding:LayoutRewardItemBinding
    constructor(context: Context):this(context,null)
    constructor(context: Context, attrs: AttributeSet?):this(context,attrs,0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):super(context, attrs, defStyleAttr){
        binding = LayoutRewardItemBinding.inflate(LayoutInflater.from(context), this)
    }

    /**
     * Statuses 0, 1, 2 and 6 each set all three groups' visibility; any other code changes only
     * the time label and its color. redMoney and goldMoney are read only for status 2, and a null
     * leaves the previous amount text in place.
     */
    fun setStatus(status:Int,redMoney:Long?=0L,goldMoney:Long?=0L,hour: String?) {
        // A one-character hour gets a leading zero, so "9" becomes "09:00" while "14" becomes
        // "14:00".
        binding.time.text = buildString {
            if (hour?.length == 1){
                append("0$hour")
            }else{
                append(hour)
            }
            append(":00")
        }
        // Status 1 draws the time in the same red at half alpha (0x80); every other status uses
        // opaque red.
        binding.time.setTextColor(if (status == 1) Color.parseColor("#80FF0000") else Color.parseColor("#FF0000") )

        when(status){
            0->{//待领取

                binding.apply {
                    redGroup.visibility = View.INVISIBLE
                    goldGroup.visibility = View.INVISIBLE
                    statusBtn.visibility = View.VISIBLE
                    // Only status 0 shows statusBtn and starts its startBreath animation; the
                    // other statuses just hide it.
                    statusBtn.startBreath()
                    this.status.setImageResource(R.drawable.icon_reward_status1)
                }
            }
            1->{//已过期
                binding.apply {
                    redGroup.visibility = View.INVISIBLE
                    goldGroup.visibility = View.INVISIBLE
                    statusBtn.visibility = View.INVISIBLE
                    this.status.setImageResource(R.drawable.icon_reward_status2)
                }
            }
            2->{//已领取
                binding.apply {
                    redGroup.visibility = View.VISIBLE
                    // The gold amount appears only when AppPrefs.isNotNormalType() is true;
                    // otherwise GONE also removes the space it would take.
                    goldGroup.visibility = if (AppPrefs.isNotNormalType()) View.VISIBLE else View.GONE
                    statusBtn.visibility = View.INVISIBLE
                    this.status.setImageResource(R.drawable.icon_reward_status)
                    if (redMoney != null){
                        // formatCents gets the raw Long amount, and the yuan sign is prefixed
                        // here.
                        redAmount.text = "¥${redMoney.formatCents()}"
                    }
                    if (goldMoney != null){
                        goldAmount.text = goldMoney.toString()
                    }
                }
            }
            6->{//未启动
                binding.apply {
                    redGroup.visibility = View.INVISIBLE
                    goldGroup.visibility = View.INVISIBLE
                    statusBtn.visibility = View.INVISIBLE
                    this.status.setImageResource(R.drawable.icon_reward_status3)
                }
            }
        }
    }

}

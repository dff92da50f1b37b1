/*
 * Holds the reward dialog's result callback, view binding and reward amount, which this package's
 * top-level reward functions read.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogGetHappyRewardBinding

class RewardGetDialog protected constructor(context: Context) : BaseDialog(context) {
    internal var onResult: ((Boolean) -> Unit)? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var mBinding: DialogGetHappyRewardBinding

    internal var rewardAmount: Long = 0L
}

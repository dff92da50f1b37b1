package com.lorsalin.video.dialog

import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.databinding.DialogGetHappyRewardBinding

/**
 * The protected constructor allows creation only through subclasses.
 */
class RewardGetDialog protected constructor() : BaseDialog(null) {
    internal var onResult: ((Boolean) -> Unit)? = null

    internal lateinit var mBinding: DialogGetHappyRewardBinding

    /**
     * Defaults to zero and serves as the fallback reward when a claim returns none.
     */
    internal var rewardAmount: Long = 0L
}

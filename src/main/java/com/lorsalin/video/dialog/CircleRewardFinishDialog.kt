package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.base.BaseDialog

/**
 * Shown when a round of circle rewards is done; it closes when the count-down to the next round
 * ends (CircleRewardFinishCollector).
 */
class CircleRewardFinishDialog(context: Context) : BaseDialog(context)

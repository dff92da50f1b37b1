/*
 * Each CountDownHelper tick goes to a CircleRewardFinishCollector bound to this dialog.
 */
package com.lorsalin.video.dialog

import com.lorsalin.video.common.CountDownHelper

private suspend fun CircleRewardFinishDialog.collectCountDownFinish() {
    CountDownHelper.tickFlow.collect(CircleRewardFinishCollector(this))
}

/*
 * Mirrors TaskManager's dvr task data onto the dialog's continue button, showing it with a
 * breathing animation while a value is present and hiding it on null.
 */
package com.lorsalin.video.dialog

import androidx.core.view.isVisible
import androidx.lifecycle.asFlow
import com.lorsalin.video.common.startBreath
import com.lorsalin.video.ui.viewmodel.TaskManager

internal suspend fun observeDvrTasks(dialog: RewardGetDialog) {
    TaskManager.dvrTaskData.asFlow().collect {
        it?.let {
            dialog.mBinding.continueBtn.isVisible = true
            dialog.mBinding.continueBtn.startBreath()
        } ?: run {
            dialog.mBinding.continueBtn.isVisible = false
        }
    }
}

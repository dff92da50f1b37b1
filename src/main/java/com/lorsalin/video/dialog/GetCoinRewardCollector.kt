/*
 * Drives the reward dialog's more-coins button from a flow of the current coin growth task.
 */
package com.lorsalin.video.dialog

import androidx.core.view.isVisible
import com.lorsalin.video.databinding.DialogGetRewardBinding
import com.lorsalin.video.entity.AppTask
import kotlinx.coroutines.flow.FlowCollector

/**
 * "More coins" shows only while an unfinished coin growth task (DVG0001) exists.
 */
class GetCoinRewardCollector(private val binding: DialogGetRewardBinding) : FlowCollector<AppTask?> {

    override suspend fun emit(value: AppTask?) {
        // Only the null check matters here: a null task hides the button, and any other value
        // shows it.
        binding.moreBtn.isVisible = value != null
    }
}

/*
 * Feeds each collected count-down value into the current circle reward dialog's count-down view.
 */
package com.lorsalin.video.dialog

import com.lorsalin.video.R
import com.lorsalin.video.view.CountDownView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each tick of the count-down to the next round in the dialog's count-down view.
 */
class CurrentCircleRewardCollector(private val dialog: CurrentCircleRewardDialog) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        // When the layout has no countDown view, findViewById returns null and that tick is
        // skipped.
        dialog.findViewById<CountDownView>(R.id.countDown)?.setTime(value)
    }
}

/*
 * Closes the circle reward finish dialog once a collected count-down value reaches zero or goes
 * below it.
 */
package com.lorsalin.video.dialog

import kotlinx.coroutines.flow.FlowCollector

class CircleRewardFinishCollector(private val dialog: CircleRewardFinishDialog) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        if (value <= 0L) dialog.dismiss()
    }
}

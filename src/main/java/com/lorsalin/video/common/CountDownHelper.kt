/*
 * Runs a countdown as a flow inside the owner's lifecycleScope. Each value is passed to onTick and
 * then followed by an interval-long delay. onFinish fires only if the countdown is not cancelled.
 * tickFlow separately holds the latest tick.
 */
package com.lorsalin.video.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

object CountDownHelper {

    /**
     * Replays the latest value to new collectors and drops the oldest value when its one extra
     * slot is full, so emitters never suspend.
     */
    val tickFlow: MutableSharedFlow<Long> =
        MutableSharedFlow(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * 开始倒计时
     *
     * @param total          总时长（单位：ms）
     * @param interval       间隔时间（单位：ms）
     * @param onTick         每间隔 interval 的回调，参数为倒计时剩余时间
     * @param onFinish       倒计时结束的回调
     * @return Job Job会绑定lifecycleOwner.lifecycleScope，也可以手动调用cancel()取消倒计时
     */
    fun startCountDown(
        lifecycleOwner: LifecycleOwner,
        total: Long,
        interval: Long,
        onTick: (Long) -> Unit,
        onFinish: (() -> Unit)?
    ): Job {
        return lifecycleOwner.lifecycleScope.launch {
            // With total 1000 and interval 300, it emits 1000, 700, 400 and 100, so 0 appears only
            // when interval divides total. A non-positive interval makes step throw.
            flow {
                (total downTo 0L)
                    .step(interval)
                    .forEach { time ->
                        emit(time)
                        delay(interval)
                    }
            }.onEach {
                onTick(it)
            }.onCompletion {
                // Cancelling the Job or ending the lifecycle skips onFinish, while normal
                // completion or any other exception still calls it.
                if (it !is CancellationException) {
                    onFinish?.invoke()
                }
            }.collect()
        }
    }

}

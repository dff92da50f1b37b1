package com.lorsalin.video

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

object CountDownManager {
	private var tickListeners = mutableSetOf<TickListener>()

	val listenerSets
		get() = tickListeners

	private val jobs = mutableMapOf<LifecycleOwner, Job?>()

	fun cancelCountDown(lifecycleOwner: LifecycleOwner) {
		jobs[lifecycleOwner]?.cancel()
	}


	fun startCircleCountDown(lifecycleOwner: LifecycleOwner) {
		// Cancelling first keeps one tracked job per owner; launching in lifecycleScope ends the
		// countdown when that scope is cancelled.
		cancelCountDown(lifecycleOwner)
		val job =  lifecycleOwner.lifecycleScope.launch {
			// At 100 ms over ten days (864,000,000 ms), this runs about 8,640,001 ticks.
			startCommonFlow(100, 10*24*60*60*1000){
				// Listeners receive the interval, 100, on every tick, not the remaining millis.
				listenerSets.forEach { it.onTick(100) }
			}
		}
		job.invokeOnCompletion ( RemoveJobOnCompletion(lifecycleOwner))
		jobs[lifecycleOwner] = job
	}

	interface TickListener {
		fun onTick(millis: Long)
	}

	private class RemoveJobOnCompletion(private val lifecycleOwner: LifecycleOwner) :
		(Throwable?) -> Unit {
		override fun invoke(cause: Throwable?) {
			// Runs on normal end or cancellation, dropping the owner's entry.
			jobs[lifecycleOwner] = null
			jobs.remove(lifecycleOwner)
		}
	}

	private suspend fun startCommonFlow(
		interval: Long, duration: Long, onTick: (Long) -> Unit,
	)  {
		flow {
			// E.g. duration 300 and interval 100 emit 300, 200, 100, 0, with a delay after each.
			for (millis in duration downTo 0 step  interval) {
				emit(millis)
				delay(interval)
			}
		}
			.onEach { onTick(it) }
			.collect()
	}
}

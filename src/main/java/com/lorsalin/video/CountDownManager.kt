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
		cancelCountDown(lifecycleOwner)
		val launch =  lifecycleOwner.lifecycleScope.launch {
			// Counts 864,000,000 ms (ten days) down in 100 ms steps, about 8.64 million ticks;
			// listeners always get 100, not the remaining time.
			startCommonFlow(100, 10*24*60*60*1000){
				listenerSets.forEach { it.onTick(100) }
			}
		}
		// Drops the owner's entry when the job ends or is cancelled, so the map doesn't keep
		// destroyed owners.
		launch.invokeOnCompletion ( StartCommonCancel(lifecycleOwner))
		jobs[lifecycleOwner] = launch
	}

	interface TickListener {
		fun onTick(millis: Long)
	}

	private class StartCommonCancel(private val lifecycleOwner: LifecycleOwner) :
		Function1<Throwable?, Unit> {
		override fun invoke(cause: Throwable?) {
			jobs[lifecycleOwner] = null
			jobs.remove(lifecycleOwner)
		}
	}

	private suspend fun startCommonFlow(
		start: Long, end: Long, onTick: (Long) -> Unit,
	)  {
		flow {
			for (mills in end downTo 0 step  start) {
				emit(mills)
				delay(start)
			}
		}
			.onEach { onTick(it) }
			.collect()
	}
}

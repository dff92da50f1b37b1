/*
 * Fetches broadcast entries from the API and scrolls them one at a time across a ConstraintLayout
 * as sliding overlay rows. start loads the list when it is empty. A coroutine that runs only while
 * the lifecycle is resumed then takes one entry every 5 seconds, inflates a row for it and slides
 * it right to left before removing it. The object shares its pending entries, on-screen views and
 * current job across calls, and the running flag (set by start, cleared by stop) gates reloads and
 * restarts.
 */
package com.lorsalin.video.common

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.databinding.ItemBarrageBinding
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.Broadcast as BarrageItem

object BarrageHelper {
    private val barrages = mutableListOf<BarrageItem>()
    private val views = mutableListOf<View>()

    private var job: Job? = null

    private var loading = false

    private var running = false

    private fun loadBarrages(onDone: (() -> Unit)?) {
        // The loading flag keeps overlapping requests from running, so a second call during a
        // fetch is ignored along with its onDone.
        if (loading) return

        var data = listOf<BarrageItem>()

        loading = true

        MainScope().launch {
            data = apiService().getBroadcasts().requestSimple().orEmpty()
            loading = false

            // entries without an amount are skipped
            val list = data.filter { it.amount != 0L }
            if (list.isNotEmpty()) {
                barrages.addAll(list.shuffled())
                Log.e("barrage", "size = ${barrages.size}")
                onDone?.invoke()
            } else {
                // Once stopped, the 10-second retry chain ends; loading is already false, so a
                // later start can fetch again.
                if (!running) return@launch

                Log.e("barrage", "no useful data, load after 10s")

                delay(10000)
                loadBarrages(onDone)
            }
        }
    }

    private fun showBarrage(parent: ConstraintLayout, item: BarrageItem) {
        val binding = ItemBarrageBinding.inflate(LayoutInflater.from(parent.context)).apply {
            content.text =
                App.instance.getString(R.string.x_sent_barrage, item.nickname.orEmpty(), item.amount.formatCents())
        }
        binding.root.also {
            // The row stays hidden until the animation's start action, so it never shows at its
            // laid-out position.
            it.visibility = View.GONE

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            // A random bias from 0.22 to 0.35 spreads rows vertically within an upper band of the
            // parent.
            params.verticalBias = ((22..35).random() / 100f)

            parent.addView(it, params)

            binding.avatar.loadImage(item.avatarUrl.orEmpty(), R.drawable.default_avatar)

            // Posting defers the animation until the parent has handled the newly added view.
            parent.post {
                animateBarrage(it, parent)
            }

            views.add(it)
        }
    }

    private fun animateBarrage(view: ConstraintLayout, parent: ConstraintLayout) {
        val deviceWidth = App.instance.resources.displayMetrics.widthPixels
        // For a 1080 px wide screen the row moves linearly from 540 to -2700 px over 12 s, ending
        // well past the left edge.
        view.translationX = deviceWidth / 2f
        view.animate()
            .translationX(-2.5f * deviceWidth)
            .setDuration(12000)
            .withStartAction {
                showView(view)
            }
            .setInterpolator(LinearInterpolator())
            .withEndAction {
                removeBarrageView(parent, view)
            }
            .start()
    }

    private fun showView(view: ConstraintLayout) {
        view.visibility = View.VISIBLE
    }

    private fun removeBarrageView(parent: ConstraintLayout, view: ConstraintLayout) {
        parent.removeView(view)
        // Dropping the view from views keeps stop and startImpl from detaching it again.
        views.remove(view)
    }

    fun start(scope: LifecycleCoroutineScope, parent: ConstraintLayout) {
        running = true

        fun startImpl() {
            job?.cancel()

            // Rows left from an earlier run are detached before the new job starts.
            views.forEach {
                it.removeFromParent()
            }
            views.clear()

            job = scope.launchWhenResumed {
                // The loop count is fixed when the job launches, so entries added meanwhile wait
                // for the next cycle.
                barrages.indices.forEach { _ ->
                    if (barrages.isNotEmpty()) {
                        showBarrage(parent, barrages.removeAt(0))
                    }
                    delay(5000)
                }

                // Once drained, wait 10 s and start over while running; start reloads when
                // barrages is empty.
                if (running) {
                    delay(10000)
                    start(scope, parent)
                }
            }
        }

        if (barrages.isEmpty()) {
            loadBarrages {
                // A stop() made while the list loaded keeps the barrage off.
                if (running) startImpl()
            }
        } else {
            startImpl()
        }
    }

    fun stop() {
        running = false

        // Cancelling the job does not cancel a fetch in progress; the running check in start's
        // callback stops it from restarting the display.
        job?.cancel()
        views.forEach {
            it.removeFromParent()
        }
        views.clear()
    }
}

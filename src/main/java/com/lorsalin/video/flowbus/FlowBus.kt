/*
 * Routes values from post to observe callbacks through two maps keyed by event object: the
 * subscribers and the last value. post picks the thread, dispatch stores the value and calls live
 * subscribers, and observe registers, unregisters on destroy and replays stored values to sticky
 * callers.
 */
package com.lorsalin.video.flowbus

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * App-wide event bus keyed by event objects. Values are delivered on the main looper to observers
 * whose owner is created and not destroyed; the last value of each event is kept for sticky
 * observers.
 */
object FlowBus {

    private class Subscriber(val owner: LifecycleOwner, val block: (Any?) -> Unit)

    private val handler = Handler(Looper.getMainLooper())
    private val subscribers = mutableMapOf<Any, MutableList<Subscriber>>()
    private val lastValues = mutableMapOf<Any, Any?>()

    /**
     * On the main thread with no delay, observers run before post returns; from other threads, or
     * with a delay, they run later on the main looper.
     */
    fun post(event: Any, value: Any? = null, delay: Long = 0) {
        val dispatch = Runnable { dispatch(event, value) }
        if (delay > 0) {
            handler.postDelayed(dispatch, delay)
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run()
        } else {
            handler.post(dispatch)
        }
    }

    fun observe(owner: LifecycleOwner, event: Any, sticky: Boolean = false, block: (Any?) -> Unit) {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val subscriber = Subscriber(owner, block)
        subscribers.getOrPut(event) { mutableListOf() }.add(subscriber)
        // An owner observing from its constructor gets the sticky value once it is created.
        val created = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_CREATE && sticky && !created && lastValues.containsKey(event)) {
                // This is needed because addObserver replays ON_CREATE to an owner that is already
                // created; !created stops that replay from delivering the sticky value twice.
                block(lastValues[event])
            }
            if (e == Lifecycle.Event.ON_DESTROY) {
                subscribers[event]?.remove(subscriber)
            }
        })
        if (sticky && created && lastValues.containsKey(event)) {
            block(lastValues[event])
        }
    }

    private fun dispatch(event: Any, value: Any?) {
        // The value is stored even with no subscribers, and null counts as a value, so a later
        // sticky observer still receives it.
        lastValues[event] = value
        // Iterating a copy keeps blocks that subscribe or unsubscribe from changing the list
        // mid-loop; owners not yet created are skipped.
        subscribers[event]?.toList()?.forEach {
            if (it.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                it.block(value)
            }
        }
    }
}

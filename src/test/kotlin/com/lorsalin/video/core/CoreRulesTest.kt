/*
 * Robolectric tests for AppTask state rules and FlowBus delivery. The task test builds tasks from
 * AppTaskDto and checks completion, claiming, clearing and extra JSON. The FlowBus tests drive a
 * LifecycleRegistry by hand to check sticky replay, delivery held back until ON_CREATE, delayed
 * posts on the main looper and silence after DESTROYED.
 */
package com.lorsalin.video.core

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import task.AppTaskDto
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * A minimal lifecycle owner whose state each test sets directly.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun appTaskStateRules() {
        // Progress equals target and the status is 1; the test expects this task to be completed
        // and claimable, with no cash items.
        val ready = AppTask.from(AppTaskDto(taskCode = "DVC10001", progress = 3, target = 3, status = 1, reward = 50))
        assertTrue(ready.isCompleted())
        assertTrue(ready.canReceive())
        // A reward of 50 is expected to give a rewardValue of 0.5.
        assertEquals(0.5, ready.rewardValue, 0.0)
        assertTrue(ready.cashRedItems.isEmpty())
        // After complete, the task is finished and can no longer be claimed.
        ready.complete()
        assertTrue(ready.isFinished())
        assertFalse(ready.canReceive())

        val doing = AppTask.from(AppTaskDto(taskCode = "DVR0001", progress = 2, target = 5, status = 0))
        assertFalse(doing.isCompleted())
        assertFalse(doing.canReceive())
        // clear resets progress to 0 without marking the task finished.
        doing.clear()
        assertEquals(0, doing.progress)
        assertFalse(doing.isFinished())

        // applyExtra copies time, times and statuses from the JSON; a later null call must leave
        // them unchanged.
        doing.applyExtra(JSONObject("""{"time": 1234, "times": "8,10", "statuses": [2, 0]}"""))
        assertEquals(1234L, doing.time)
        assertEquals("8,10", doing.times)
        assertEquals(listOf(2, 0), doing.statuses)
        doing.applyExtra(null)
        assertEquals("8,10", doing.times)
    }

    @Test
    fun flowBusStickyDelivery() {
        // A fresh Any gives each test an event key no other test posts to.
        val event = Any()
        val owner = Owner().apply { registry.currentState = Lifecycle.State.RESUMED }
        // Posted before anyone observes, so only a sticky observer should receive this value.
        FlowBus.post(event, "first")

        val plain = mutableListOf<Any?>()
        val sticky = mutableListOf<Any?>()
        FlowBus.observe(owner, event) { plain += it }
        FlowBus.observe(owner, event, sticky = true) { sticky += it }
        assertEquals(emptyList<Any?>(), plain)
        assertEquals(listOf<Any?>("first"), sticky)

        // Observing from a constructor (not yet created): the sticky value waits for ON_CREATE.
        val early = Owner()
        val earlyGot = mutableListOf<Any?>()
        FlowBus.observe(early, event, sticky = true) { earlyGot += it }
        assertTrue(earlyGot.isEmpty())
        // Moving to CREATED fires ON_CREATE, which delivers the held sticky value.
        early.registry.currentState = Lifecycle.State.CREATED
        assertEquals(listOf<Any?>("first"), earlyGot)

        // A later post reaches both observers; the sticky one now holds both values.
        FlowBus.post(event, "second")
        assertEquals(listOf<Any?>("second"), plain)
        assertEquals(listOf<Any?>("first", "second"), sticky)
    }

    @Test
    fun flowBusDelayedPostAndDestroyedOwner() {
        val event = Any()
        val owner = Owner().apply { registry.currentState = Lifecycle.State.STARTED }
        val gone = Owner().apply { registry.currentState = Lifecycle.State.STARTED }
        var got: Any? = null
        var goneGot: Any? = null
        FlowBus.observe(owner, event) { got = it }
        FlowBus.observe(gone, event) { goneGot = it }
        // Destroyed after subscribing, so this observer must receive nothing.
        gone.registry.currentState = Lifecycle.State.DESTROYED

        // A 300 ms delay: idling the main looper for 299 ms delivers nothing, and one more
        // millisecond delivers the value.
        FlowBus.post(event, 7, 300)
        shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.MILLISECONDS)
        assertNull(got)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        assertEquals(7, got)
        assertNull(goneGot)
    }
}

/*
 * Tests the rules TaskManager applies to the tasks it loads: which codes are hidden, their order
 * and the red dot count. It also covers the growth and DVR tasks, completing tasks, the automatic
 * sign-in after enough ads and a refused sign. A hand-made LifecycleOwner, held resumed, receives
 * the sticky red dot event. Before each test an empty observer keeps the derived LiveData lists
 * active, and it is removed again afterwards. load clears rewardTaskData and waits for
 * requestTasks to fill it, so every check reads data loaded after the backend's user record last
 * changed.
 */
package com.lorsalin.video.task

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import backend.User
import com.lorsalin.coin.sdk.entity.AppType
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.AdManager
import com.lorsalin.video.common.RewardAdHandler
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.testing.AppTest
import com.lorsalin.video.ui.AboutActivity
import com.lorsalin.video.ui.viewmodel.TaskManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** TaskManager's rules over the tasks the coin SDK and the backend stand-in answer. */
class TaskManagerTest : AppTest() {

    /**
     * A lifecycle owner with no activity behind it; observe sets its registry to RESUMED, so
     * FlowBus delivers to it.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }
    /**
     * An observer that does nothing; it only keeps the LiveData active.
     */
    private val keepActive = Observer<Any?> {}

    @Before
    fun observe() {
        owner.registry.currentState = Lifecycle.State.RESUMED
        // The derived lists are computed only while observed, as the task tab observes them.
        listOf(TaskManager.filteredTasks, TaskManager.dvgTaskData, TaskManager.dvrTaskData).forEach { it.observeForever(keepActive) }
    }

    @After
    fun release() {
        listOf(TaskManager.filteredTasks, TaskManager.dvgTaskData, TaskManager.dvrTaskData).forEach { it.removeObserver(keepActive) }
    }

    private fun signedInUser(): User = backend.state.users.getValue(signIn().id).also { load() }

    private fun load() {
        // Clearing first makes the wait below see this request's answer rather than an earlier
        // value.
        TaskManager.rewardTaskData.value = null
        TaskManager.requestTasks()
        waitUntil("the tasks") { TaskManager.rewardTaskData.value != null }
    }

    private fun redDot(): Any? {
        var count: Any? = null
        // The sticky flag hands over the last posted count. This returns whatever observe
        // delivered before it returned, or null if nothing came.
        FlowBus.observe(owner, TaskRedDotShowEvent, sticky = true) { count = it }
        return count
    }

    private fun codes() = TaskManager.filteredTasks.value!!.map { it.taskCode }

    @Test
    fun hiddenCodesAreFilteredClaimableFirstAndCountedOnTheRedDot() {
        val user = signedInUser()
        // The backend counts raise task progress, and received marks DVR10001 as already taken, so
        // it is hidden.
        user.counts["VC0002"] = 3
        user.counts["DVR0001"] = 20
        user.received += "DVR10001"
        load()

        val codes = codes()
        assertTrue(codes.none { it in listOf("DBG0001", "DVT0001", "DVR0001", "DVQ0001", "DVR10001") })
        // Claimable tasks come first: DVC10001, DVC10002 and DVR10002, which are the three counted
        // on the red dot.
        assertEquals(listOf("DVC10001", "DVC10002", "DVR10002"), codes.take(3))
        assertTrue("DVG0001" in codes)
        assertEquals(3, redDot())
        assertEquals("DVG0001", TaskManager.dvgTaskData.value?.taskCode)
        assertEquals("DVR0001", TaskManager.dvrTaskData.value?.taskCode)

        // Counts of 10 and 100 finish the growth and DVR tasks, after which both values are null
        // and the growth list is empty.
        user.counts["DVG0001"] = 10
        user.counts["DVR0001"] = 100
        load()
        assertNull(TaskManager.dvgTaskData.value)
        assertNull(TaskManager.dvrTaskData.value)
        assertTrue(TaskManager.isGrowthTaskEmpty())
    }

    @Test
    fun normalUsersGetNoGrowthTask() {
        // With AppType.N for new users, the task list holds no DVG0001.
        backend.state.newUserAppType = AppType.N
        signedInUser()
        assertFalse("DVG0001" in codes())
        assertNull(TaskManager.dvgTaskData.value)
    }

    @Test
    fun completeTaskAndClearGrowthTasks() {
        val user = signedInUser()
        user.counts["VC0002"] = 1
        user.counts["DVG0001"] = 1
        load()
        assertEquals(2, redDot())

        // Completing a task removes it from the list and lowers the red dot by one.
        TaskManager.completeTask(TaskManager.filteredTasks.value!!.first { it.taskCode == "DVC10001" })
        assertFalse("DVC10001" in codes())
        assertEquals(1, redDot())

        // Clearing the growth tasks resets DVG progress to 0 and makes DVG10001 unclaimable, so
        // the red dot drops to 0.
        TaskManager.clearDvgTasks()
        assertEquals(0, redDot())
        assertEquals(0, TaskManager.dvgTaskData.value?.progress)
        assertFalse(TaskManager.filteredTasks.value!!.first { it.taskCode == "DVG10001" }.canReceive())

        // The reading tasks share one code: the target picks the entry, and the change is stored.
        val reading = TaskManager.expTasks.value!![1]
        // Status 2 after completion is written both to the entry with the same target and to the
        // read tasks stored in AppPrefs.
        TaskManager.completeTask(reading)
        assertEquals(2, TaskManager.expTasks.value!!.single { it.target == reading.target }.status)
        assertEquals(2, AppPrefs.getReadTasks()!![1].status)
    }

    @Test
    fun theAdThresholdSignsTodayOnce() {
        // The threshold is two ads: the first leaves signedDays at 0, and the second signs today
        // once.
        backend.state.signAds = 2
        val user = signedInUser()
        val activity = start<AboutActivity>()

        fun watchVideo() {
            val before = user.adCount
            // An empty RewardAdHandler. The wait checks both the backend's ad count and that
            // signInfo's progress matches it.
            AdManager.showRewardVideo(activity, object : RewardAdHandler() {})
            waitUntil("the exp") { user.adCount > before && TaskManager.signInfo.value?.progress == user.adCount }
        }
        watchVideo()
        assertEquals(0, user.signedDays)
        watchVideo()
        val signedToast = app.getString(R.string.auto_sign_in_success)
        waitUntil("the automatic sign-in") { latestToast() == signedToast }
        assertEquals(1, user.signedDays)
        waitUntil("the reload") { TaskManager.signInfo.value?.signed == true }
    }

    @Test
    fun aSignTheServerRefusesReportsFailure() {
        var signed: Boolean? = null
        signedInUser()
        // The server refuses this sign, and the callback receives false.
        TaskManager.doTodaySign { signed = it }
        waitUntil("the answer") { signed != null }
        assertFalse(signed!!)
    }
}

/*
 * Loads the user's tasks from two sources and exposes them as LiveData: a coin SDK client and an
 * HTTP endpoint. requestTasks starts both at once. The SDK result becomes taskListData, and three
 * MediatorLiveData derive the visible list and the single DVG0001 and DVR0001 picks from it. The
 * HTTP result supplies sign-in info, and both feed rewardTaskData. Completion and clear methods
 * change tasks in place and reassign taskListData so the mediators recompute, then updateRedDot
 * posts the receivable count through FlowBus. Writes use setValue, so the public mutators must run
 * on the main thread.
 */
package com.lorsalin.video.ui.viewmodel

import android.view.Gravity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.showToastResGravity
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.SignRedDotShowEvent
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.requestSimple
import com.lorsalin.video.net.requestSimpleNoData
import api.ApiClient
import model.SignInfo
import taskmodel.TaskResponse
import taskcallback.ApiCallback
import taskerror.CallbackError
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

object TaskManager {

    //隐藏任务列表
    private val hiddenTaskCodes = listOf("DBG0001", "DVT0001", "DVR0001", "DVQ0001")

    /**
     * Holds only unfinished SDK tasks. Each reassignment recomputes filteredTasks, dvgTaskData and
     * dvrTaskData together.
     */
    private val taskListData: MutableLiveData<List<AppTask>> = MutableLiveData()

    val rewardTaskData: MutableLiveData<AppTask> = MutableLiveData()

    val filteredTasks: MediatorLiveData<List<AppTask>> = MediatorLiveData<List<AppTask>>().apply {
        addSource(taskListData) { initList -> filterTasks(this, initList) }
    }

    val dvgTaskData: MediatorLiveData<AppTask> = MediatorLiveData<AppTask>().apply {
        addSource(taskListData) { list -> pickGrowthTask(this, list) }
    }

    val dvrTaskData: MediatorLiveData<AppTask> = MediatorLiveData<AppTask>().apply {
        addSource(taskListData) { list -> pickRewardTask(this, list) }
    }

    val signInfo: MutableLiveData<SignInfo> = MutableLiveData()

    /**
     * Every set or post also persists the list to AppPrefs, so VC0002 completion status survives a
     * restart and is read back below as the initial value.
     */
    val expTasks: MutableLiveData<List<AppTask>> = object : MutableLiveData<List<AppTask>>() {
        override fun postValue(value: List<AppTask>?) {
            super.postValue(value)
            value?.let { AppPrefs.setReadTasks(it) }
        }

        override fun setValue(value: List<AppTask>?) {
            super.setValue(value)
            value?.let { AppPrefs.setReadTasks(it) }
        }
    }.apply {
        // The five defaults share code VC0002 and differ only in target, in milliseconds: 5 * 60 *
        // 1000 = 300000 for five minutes, up to 5400000 for ninety. completeTask tells them apart
        // by target.
        val cache = AppPrefs.getReadTasks()
        // 没有缓存时使用默认的 VC0002 任务
        val defaultList = cache ?: arrayListOf(
            AppTask().apply {
                taskCode = "VC0002"
                status = 1
                target = 5 * 60 * 1000
            },
            AppTask().apply {
                taskCode = "VC0002"
                status = 1
                target = 10 * 60 * 1000
            },
            AppTask().apply {
                taskCode = "VC0002"
                status = 1
                target = 30 * 60 * 1000
            },
            AppTask().apply {
                taskCode = "VC0002"
                status = 1
                target = 60 * 60 * 1000
            },
            AppTask().apply {
                taskCode = "VC0002"
                status = 1
                target = 90 * 60 * 1000
            }
        )
        // This goes through the overridden setValue, so the defaults are written to AppPrefs on
        // first use.
        value = defaultList.toList()
    }

    val adRewardCount = MutableLiveData<Long>(1L)

    /**
     * Both fetches run concurrently. The SDK result is awaited first, so the task list shows
     * before the HTTP call finishes. Passing false leaves the coin and red-bag balances untouched.
     */
    fun requestTasks(updateBalances: Boolean = true) {
        MainScope().launch {
            var httpTask: AppTask? = null
            val sdkDeferred = async { fetchTasksSdk() }
            val httpDeferred = async { fetchTasksHttp() }
            val sdkResponse = sdkDeferred.await()
            val sdkTask: AppTask?
            if (sdkResponse != null) {
                if (updateBalances) {
                    sdkResponse.userInfo?.let { UserManager.coinLiveData.value = it.balance }
                }
                showSdkTasks(sdkResponse)
                // Taken from the raw SDK list rather than taskListData, so a finished DVT0001 can
                // still be chosen here.
                sdkTask = sdkResponse.taskData?.tasks?.map { AppTask.from(it) }
                    ?.firstOrNull { it.taskCode == "DVT0001" }
                    ?.also { it.applyExtra(sdkResponse.extraData) }
            } else {
                // A failed SDK fetch empties the list and all three mediators. The red dot is not
                // re-posted here, so its last count stays.
                taskListData.value = null
                sdkTask = null
            }
            val httpResponse = httpDeferred.await()
            if (httpResponse != null) {
                if (updateBalances) {
                    httpResponse.userInfo?.let { UserManager.redBagLiveData.value = it.balance }
                }
                httpTask = httpResponse.taskData?.tasks?.map { AppTask.from(it) }
                    ?.firstOrNull { it.taskCode == "DVT0001" }
                // The sign red dot count is posted only when sign info is present.
                signInfo.value = httpResponse.signInfo?.also {
                    FlowBus.post(SignRedDotShowEvent, it.redDotCount)
                }
            } else {
                signInfo.value = null
            }
            // For non-normal users the SDK task is used, with HTTP amounts copied by position. For
            // example, with three SDK items and two HTTP items, items 0 and 1 take the HTTP
            // amounts. Without an HTTP task the SDK amounts stay. Normal users get the HTTP task
            // as is.
            rewardTaskData.value = if (AppPrefs.isNotNormalType()) {
                sdkTask?.also {
                    val sdkItems = it.cashRedItems
                    httpTask?.cashRedItems?.let { httpItems ->
                        sdkItems.forEachIndexed { index, sdkItem ->
                            // An SDK entry past the end of the HTTP list keeps its own amount.
                            val httpItem = httpItems.getOrNull(index) ?: return@forEachIndexed
                            sdkItem.amount = httpItem.amount
                        }
                    }
                }
            } else {
                httpTask
            }
        }
    }

    /**
     * Every failure yields null instead of throwing: network error, empty body (JSONObject("")
     * throws), a missing "result" object, or a parse error.
     */
    private suspend fun fetchTasksHttp(): TaskResponse? {
        return suspendCancellableCoroutine<TaskResponse?> {
            apiService().getTasks()
                .enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        it.resume(null)
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        it.resume(
                            runCatching {
                                TaskResponse.parse(
                                    JSONObject(
                                        response.body()
                                            ?.string() ?: ""
                                    ).getJSONObject("result")
                                )
                            }.getOrNull()
                        )
                    }
                })
        }
    }


    /**
     * Only onError and onSuccess resume; onMessage does not end the wait.
     */
    private suspend fun fetchTasksSdk(): TaskResponse? {
        return suspendCancellableCoroutine<TaskResponse?> {
            ApiClient.getInstance()
                .getTasks(object : ApiCallback<TaskResponse> {
                    override fun onError(error: CallbackError?) {
                        it.resume(null)
                    }

                    override fun onMessage(message: String?) {
                    }

                    override fun onSuccess(taskResult: TaskResponse) {
                        it.resume(taskResult)
                    }
                })
        }
    }

    /**
     * Keeps tasks that are not hidden and do not have hideFlag 1; DVG0001 is kept only for
     * non-normal users. Comparing o2 against o1 sorts canReceive() in descending order. sortedWith
     * is stable, so the original order holds within each group.
     */
    private fun filterTasks(target: MediatorLiveData<List<AppTask>>, list: List<AppTask>?) {
        val filtered = list?.filter {
            it.taskCode !in hiddenTaskCodes &&
                    it.hideFlag != 1 &&
                    (it.taskCode != "DVG0001" || AppPrefs.isNotNormalType())
        }?.sortedWith { o1, o2 -> compareValues(o2.canReceive(), o1.canReceive()) }?.toList()
        target.value = filtered
    }

    //获取未完成的 DVG0001 任务
    private fun pickGrowthTask(
        target: MediatorLiveData<AppTask>,
        taskList: List<AppTask>?,
    ) {
        // Null when the user is normal, when DVG0001 is absent, or when its progress has reached
        // its target. isGrowthTaskEmpty depends on this.
        target.value = if (AppPrefs.isNotNormalType()) {
            taskList?.firstOrNull { it.taskCode == "DVG0001" }?.takeIf { it.progress < it.target }
        } else {
            null
        }
    }

    //获取未完成的 DVR0001 任务
    private fun pickRewardTask(
        target: MediatorLiveData<AppTask>,
        taskList: List<AppTask>?,
    ) {
        // Same rule as pickGrowthTask, for DVR0001.
        target.value = if (AppPrefs.isNotNormalType()) {
            taskList?.firstOrNull { it.taskCode == "DVR0001" }?.takeIf { it.progress < it.target }
        } else {
            null
        }
    }

    /**
     * Reloads only the coin SDK's task list, e.g. after a coin claim moved the DVG0001 progress.
     */
    fun refreshCoinTask() {
        // Unlike requestTasks, a failed fetch leaves the current list untouched and fetches no
        // HTTP data.
        MainScope().launch {
            showSdkTasks(fetchTasksSdk() ?: return@launch)
        }
    }

    /**
     * The coin SDK's unfinished tasks become the task list, then the red dot follows them.
     */
    private fun showSdkTasks(sdkResponse: TaskResponse) {
        // Finished tasks are dropped here, so taskListData holds only unfinished ones after each
        // load.
        taskListData.value =
            sdkResponse.taskData?.tasks?.map { AppTask.from(it) }?.filter { !it.isFinished() }
                ?.toList()
        updateRedDot()
    }

    fun addExp() {
        MainScope().launch {
            // The ad count advances only when the server accepts the submission.
            if (apiService().submitTaskExp().requestSimpleNoData()) {
                increaseAdCount()
            }
        }
    }

    /**
     * 红点上需要显示的任务数量（未领取的数量）
     */
    private fun updateRedDot() {
        // Counts receivable tasks other than the four special codes. A null list posts 0.
        val number =
            taskListData.value?.let { list ->
                list.count {
                    it.taskCode !in arrayOf("DVG0001", "DBG0001", "DVT0001", "DVR0001") && it.canReceive()
                }
            } ?: 0
        FlowBus.post(TaskRedDotShowEvent, number)
    }

    fun completeTask(task: AppTask) {
        // All VC0002 entries share one code, so the match is by target. For example, target 600000
        // marks the ten-minute entry. Reassigning the same list fires setValue and persists the
        // new status.
        if (task.taskCode == "VC0002") {
            val tasks = expTasks.value
            tasks?.firstOrNull { it.target == task.target }?.status = 2
            expTasks.value = tasks
        } else {
            // Completes the first task with a matching code in place, then re-filters so it drops
            // out if now finished.
            taskListData.value?.firstOrNull { it.taskCode == task.taskCode }?.complete()
            taskListData.value = taskListData.value?.filter { !it.isFinished() }?.toList()
            updateRedDot()
        }
    }

    fun doTodaySign(callback: ((Boolean) -> Unit)?) {
        MainScope().launch {
            // Counts as signed only for a non-null response reporting success. The callback runs
            // before the full refresh that reloads sign info.
            val isSigned = apiService().doClockIn().requestSimple()?.isSuccess() == true
            callback?.invoke(isSigned)
            if (isSigned) requestTasks()
        }
    }

    fun getTodaySignReward(): Int {
        // Returns the reward of the last sign item, or 0 when sign info or its items are missing
        // or empty.
        return signInfo.value?.items?.lastOrNull()?.reward ?: 0
    }

    /**
     * True for normal users too, since dvgTaskData is always null for them.
     */
    fun isGrowthTaskEmpty(): Boolean = dvgTaskData.value == null

    fun clearDvrTasks() {
        // Calls clear() on every DVR-prefixed task. The re-filter then removes those that clear()
        // left finished.
        taskListData.value?.let {
            it.forEach { task ->
                if (task.taskCode.startsWith("DVR")) task.clear()
            }
        }
        taskListData.value = taskListData.value?.filter { !it.isFinished() }?.toList()
        updateRedDot()
    }

    fun clearDvgTasks() {
        // Same as clearDvrTasks, for DVG-prefixed tasks.
        taskListData.value?.let {
            it.forEach { task ->
                if (task.taskCode.startsWith("DVG")) task.clear()
            }
        }
        taskListData.value = taskListData.value?.filter { !it.isFinished() }?.toList()
        updateRedDot()
    }

    private fun increaseAdCount() {
        // progress (the ad count) is changed in place; reassigning signInfo notifies observers. Reaching the ad
        // threshold while unsigned triggers an automatic sign-in.
        val info = signInfo.value?.also {
            it.progress += 1
        }
        signInfo.value = info
        // Auto sign-in fires only when sign info exists, the user has not signed, and the
        // threshold is met. On success doTodaySign also refreshes all tasks.
        if (info != null) {
            if (!info.signed && info.isCompleted()) {
                doTodaySign {
                    (if (it) R.string.auto_sign_in_success else R.string.sign_in_failed_retry)
                        .showToastResGravity(Gravity.CENTER)
                }
            }
        }
        updateRedDot()
    }
}

/*
 * Turns a task DTO into a mutable model and answers the screens' state questions from progress,
 * target and status. from copies the DTO and scales the reward, applyExtra can later overlay the
 * cash red packet schedule, and complete and clear move the status.
 */
package com.lorsalin.video.entity

import org.json.JSONObject
import task.AppTaskDto

/**
 * A task as the screens use it. Status: 0 doing, 1 can receive, 2 received.
 */
class AppTask(
    var taskCode: String = "",
    var title: String? = null,
    var status: Int = 0,
    var progress: Int = 0,
    var target: Int = 0,
    /** The reward in yuan. */
    var rewardValue: Double = 0.0,
    var hideFlag: Int = 0,
    /** Server time in ms when the task was sent. */
    var time: Long = 0,
    /** The hours of the cash red packets, e.g. "10,14,20". */
    var times: String? = null,
    var statuses: List<Int>? = null,
    var cashRedItems: List<AppTaskDto.CashRedItem> = emptyList(),
) {

    /**
     * A target of 0 counts as completed at once, since progress 0 >= 0.
     */
    fun isCompleted(): Boolean = progress >= target

    fun isFinished(): Boolean = status == 2

    /**
     * For example, progress 5 of target 5 can receive; once complete() sets status 2, it cannot.
     */
    fun canReceive(): Boolean = isCompleted() && !isFinished()

    /** Marks the reward as received. */
    fun complete() {
        status = 2
    }

    /** Starts the task over. */
    fun clear() {
        progress = 0
        status = 0
    }

    /** Takes the cash red packet schedule from the task list's extra data. */
    fun applyExtra(extra: JSONObject?) {
        // A null extra changes nothing, and each key below overrides a field only when it is
        // present.
        extra ?: return
        if (extra.has("time")) time = extra.optLong("time")
        // optString gives an empty string for a missing key, so an absent times keeps the current
        // value.
        extra.optString("times").takeIf { it.isNotEmpty() }?.let { times = it }
        extra.optJSONArray("statuses")?.let { array ->
            statuses = (0 until array.length()).map { array.optInt(it) }
        }
    }

    companion object {
        /**
         * The DTO reward is divided by 100 for yuan, so 150 becomes 1.5.
         */
        fun from(dto: AppTaskDto): AppTask = AppTask(
            taskCode = dto.taskCode,
            title = dto.title,
            status = dto.status,
            progress = dto.progress,
            target = dto.target,
            rewardValue = dto.reward / 100.0,
            hideFlag = dto.hideFlag,
            time = dto.time,
            times = dto.times,
            statuses = dto.statuses,
            cashRedItems = dto.cashRedItems.orEmpty(),
        )
    }
}

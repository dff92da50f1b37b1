/*
 * A single callback that a task list row fires with its AppTask when tapped.
 */
package com.lorsalin.video.ui

import com.lorsalin.video.entity.AppTask

/**
 * Row action of the task lists: the fragment decides what a tapped task does.
 */
interface OnTaskActionListener {
    fun onTaskClick(task: AppTask)
}

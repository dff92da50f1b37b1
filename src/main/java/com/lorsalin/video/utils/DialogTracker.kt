/*
 * A single shared instance, reached through the companion, holds the count and the last time; both
 * change only through onDialogShown, which stamps System.currentTimeMillis.
 */
package com.lorsalin.video.utils

/**
 * Counts the reward dialogs shown and remembers when the last one appeared.
 */
class DialogTracker private constructor() {

    var shownCount = 0
        private set
    var lastShownTime = 0L
        private set

    fun onDialogShown() {
        shownCount++
        lastShownTime = System.currentTimeMillis()
    }

    companion object {
        val instance = DialogTracker()
    }
}

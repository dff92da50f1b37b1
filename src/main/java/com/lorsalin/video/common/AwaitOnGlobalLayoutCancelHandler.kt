/*
 * Unregisters the stored global-layout listener from the view's tree observer when invoked,
 * ignoring the cause, so it can serve as a cancellation handler.
 */
package com.lorsalin.video.common

import android.view.View
import android.view.ViewTreeObserver

internal class AwaitOnGlobalLayoutCancelHandler(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}

/*
 * Calls the adapter's cb when invoked, and does nothing when cb is null.
 */
package com.lorsalin.video.base

class EmptyAdapterCallback(private val adapter: EmptyAdapter) : (() -> Unit) {

    override fun invoke() {
        adapter.cb?.invoke()
    }

}

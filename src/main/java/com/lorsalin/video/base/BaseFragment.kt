/*
 * Subclasses override onShow instead of onResume to act only while the fragment is visible; a
 * resume while hidden is skipped.
 */
package com.lorsalin.video.base

import androidx.fragment.app.Fragment

/**
 * onShow runs each time the fragment is resumed while not hidden, i.e. each time its tab shows.
 */
open class BaseFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            onShow()
        }
    }

    open fun onShow() {}
}

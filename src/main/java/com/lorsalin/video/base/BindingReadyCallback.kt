package com.lorsalin.video.base

import androidx.viewbinding.ViewBinding

/**
 * A no-op binding callback, usable wherever a (ViewBinding) -> Unit is required.
 */
class BindingReadyCallback : (ViewBinding) -> Unit {
    // Default block: does nothing with the binding
    override fun invoke(binding: ViewBinding) {
    }
}

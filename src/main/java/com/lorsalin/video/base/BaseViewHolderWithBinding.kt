/*
 * Holds the binding and hands it to the optional callback during construction.
 */
package com.lorsalin.video.base

import androidx.viewbinding.ViewBinding

open class BaseViewHolderWithBinding<VB : ViewBinding>(
    val binding: VB,
    cb: ((VB) -> Unit)? = null
) : BaseViewHolder(binding.root, {
    cb?.invoke(binding)
}) {
}

/*
 * Declares the reward box dialog on BaseDialog with a settable result callback that stays null
 * until a caller assigns one.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.base.BaseDialog

/**
 * A reward box; callback hears whether its reward was paid.
 */
class BoxDialog(context: Context) : BaseDialog(context) {
    var callback: ((Boolean) -> Unit)? = null
}

/*
 * Declares a BaseDialog subclass with a protected constructor and a static getCallback accessor in
 * its companion.
 */
package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.base.BaseDialog

class StubDialog protected constructor(context: Context) : BaseDialog(context) {
	companion object {
		@JvmStatic
		fun getCallback(stub: StubDialog): ((StubDialog) -> Unit)? {
			throw NullPointerException()
		}
	}
}

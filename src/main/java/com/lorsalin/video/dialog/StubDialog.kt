package com.lorsalin.video.dialog

import com.lorsalin.video.base.BaseDialog

class StubDialog protected constructor() : BaseDialog(null) {
	companion object {
		@JvmStatic
		fun getCallback(stub: StubDialog): ((StubDialog) -> Unit)? {
			// This always throws and never returns a callback.
			throw NullPointerException()
		}
	}
}

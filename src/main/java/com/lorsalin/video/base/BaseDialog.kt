package com.lorsalin.video.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface.OnDismissListener
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.R
import com.lorsalin.video.common.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Dialog base that installs one platform dismiss listener, which calls every listener added
 * through addDismissListener or setOnDismissListener and cancels each job started with launchTask.
 * show returns early when the host activity is finishing or destroyed and swallows
 * BadTokenException, and dismiss swallows any exception. As a result, callers need not check the
 * window state before calling either.
 */
open class BaseDialog(context: Context) : Dialog(context) {

    private val dismissListeners = mutableSetOf<OnDismissListener>()
    private val pendingJobs = mutableSetOf<Job>()

    /**
     * 80 percent of the screen width: for example, 1080 px gives 864.
     */
    val dialogWidth = (context.resources.displayMetrics.widthPixels * 0.8f).toInt()

    init {
        // Registered through super because the override below only adds to the set.
        super.setOnDismissListener { dialog ->
            dismissListeners.forEach {
                it.onDismiss(dialog)
            }
            pendingJobs.forEach {
                it.cancel()
            }
        }
    }

    fun addDismissListener(listener: OnDismissListener): BaseDialog {
        dismissListeners.add(listener)
        return this
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {

        }
    }

    /**
     * Each access without a FragmentActivity creates a new MainScope, so pendingJobs is the only
     * link between those jobs and this dialog.
     */
    val lifecycleScope: CoroutineScope
        get() {
            // The platform wraps the given context in a theme wrapper, so the activity is found
            // under it.
            return when (val ctx = findActivity(context)) {
                is FragmentActivity -> {
                    ctx.lifecycleScope
                }
                else -> {
                    MainScope()
                }
            }
        }

    fun launchTask(block: suspend CoroutineScope.() -> Unit) {
        pendingJobs.add(lifecycleScope.launch(block = block))
    }

    fun showDialog(): BaseDialog {
        show()
        return this
    }

    /**
     * Only this View overload applies the dim and animation; other setContentView overloads keep
     * the defaults.
     */
    override fun setContentView(view: View) {
        super.setContentView(view)
        window?.setDimAmount(0.7f)
        window?.setWindowAnimations(R.style.CommonDialogAnimation)
    }

    override fun setOnDismissListener(listener: OnDismissListener?) {
        listener?.let {
            dismissListeners.add(it)
        }
    }

    override fun show() {
        when (val ctx = findActivity(context)) {
            is Activity -> {
                if (ctx.isFinishing || ctx.isDestroyed) {
                    return
                }
            }
            else -> {

            }
        }
        try {
            super.show()
        } catch (e: WindowManager.BadTokenException) {

        }
    }

}

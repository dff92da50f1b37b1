/*
 * Starts a transparent activity and hands it a delegate that decides what it shows. The delegate
 * cannot travel in an Intent, so start keeps it in a companion map under a fresh integer key and
 * puts only the key in the Intent; onCreate takes it back out. GlobalDialogDelegate is the stock
 * delegate and wraps a dialog factory.
 */
package com.lorsalin.video.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * See-through activity that hosts whatever its delegate shows (dialogs, red packet rain) over the
 * screen below, or from the background.
 */
class TransActivity : AppCompatActivity() {

    abstract class TransActivityDelegate {
        open fun onCreated(activity: TransActivity, bundle: Bundle?) {}
    }

    /**
     * Shows the dialog that createDialog builds; the activity finishes when that dialog goes.
     */
    class GlobalDialogDelegate private constructor(
        private val createDialog: (Activity) -> BaseDialog
    ) : TransActivityDelegate() {

        override fun onCreated(activity: TransActivity, bundle: Bundle?) {
            super.onCreated(activity, bundle)
            val dialog = createDialog(activity)
            // The dismiss listener ties the see-through activity's life to the dialog; it is added
            // before show, so an immediate dismiss still finishes.
            dialog.addDismissListener { activity.finish() }
            // createDialog may already have shown the dialog, so show is only called when it is
            // not showing.
            if (!dialog.isShowing) dialog.show()
        }

        companion object {
            fun create(createDialog: (Activity) -> BaseDialog) = GlobalDialogDelegate(createDialog)
        }
    }

    companion object {
        private const val KEY_DELEGATE = "trans_delegate"
        /**
         * Starts at 0 and incrementAndGet is used, so the first key is 1 and the getIntExtra
         * default 0 never matches a stored entry.
         */
        private val nextKey = AtomicInteger()
        /**
         * Every access synchronizes on the map itself, so a start on one thread and an onCreate on
         * another never touch it at once.
         */
        private val delegates = mutableMapOf<Int, TransActivityDelegate>()

        fun start(context: Context?, delegate: TransActivityDelegate) {
            if (context is Activity) {
                context.startActivity(intent(context, delegate))
            } else {
                // Without an Activity there is no task to join, so startOuter adds
                // FLAG_ACTIVITY_NEW_TASK; a null context starts nothing.
                startOuter(context ?: return, delegate)
            }
        }

        fun startOuter(context: Context, delegate: TransActivityDelegate) {
            context.startActivity(intent(context, delegate).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        private fun intent(context: Context, delegate: TransActivityDelegate): Intent {
            val key = nextKey.incrementAndGet()
            synchronized(delegates) { delegates[key] = delegate }
            return Intent(context, TransActivity::class.java).putExtra(KEY_DELEGATE, key)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero transitions make the see-through screen appear and vanish with no animation; finish
        // does the same on the way out.
        overridePendingTransition(0, 0)
        // remove makes each key single-use; a missing delegate finishes the activity at once with
        // nothing shown.
        val delegate = synchronized(delegates) { delegates.remove(intent.getIntExtra(KEY_DELEGATE, 0)) }
        if (delegate == null) {
            finish()
            return
        }
        delegate.onCreated(this, savedInstanceState)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}

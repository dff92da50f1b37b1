// Stand-in for the floating-view library's BaseFloatView (not a View): floats its content view over
// the activity (in the activity's content frame, at the end edge, below half the screen height plus
// the offset); resume shows it and calls onShown, pause hides it and calls onHidden.
package floatview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

open class BaseFloatView(context: Context) {

    protected val mContext: Context = context

    abstract class FocusHandler {
        protected var floatView: BaseFloatView? = null
            private set

        abstract fun onFocusChanged(params: WindowManager.LayoutParams?)

        fun attach(view: BaseFloatView) {
            floatView = view
        }
    }

    private var contentView: View? = null
    private var offsetY = 0
    private var focusHandler: FocusHandler? = null
    private var shown = false
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener {
        focusHandler?.onFocusChanged(null)
    }

    fun setContentView(view: View) {
        contentView = view
    }

    fun setOffsetY(offsetY: Int) {
        this.offsetY = offsetY
        updateLayoutPosition()
    }

    fun setFocusHandler(handler: FocusHandler) {
        focusHandler = handler
    }

    open fun getHalfScreenHeight(): Int = mContext.resources.displayMetrics.heightPixels / 2

    /** Places the content at the end edge, its top at half the screen height plus the offset. */
    fun updateLayoutPosition() {
        val view = contentView ?: return
        val params = (view.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END or Gravity.TOP
        params.topMargin = getHalfScreenHeight() + offsetY
        view.layoutParams = params
    }

    private fun activity(): Activity? {
        var ctx: Context? = mContext
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return ctx
            ctx = ctx.baseContext
        }
        return null
    }

    fun resume() {
        if (shown) return
        val view = contentView ?: return
        val frame = activity()?.findViewById<FrameLayout>(android.R.id.content) ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        updateLayoutPosition()
        frame.addView(view)
        view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        shown = true
        onShown()
    }

    fun pause() {
        if (!shown) return
        val view = contentView ?: return
        view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        (view.parent as? ViewGroup)?.removeView(view)
        shown = false
        onHidden()
    }

    open fun onShown() {}

    open fun onHidden() {}
}

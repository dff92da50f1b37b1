/*
 * Shared UI helpers: dialogs hosted in TransActivity, toasts that replace one another, image
 * loading, view animation and click helpers, and money and time formatting. Two pieces of
 * file-level state are shared: the last Toast, which every toast function cancels before showing a
 * new one, and one DecimalFormat used by every number formatter. Per-view state lives in view
 * tags, namely the breathing animator and the last click time, so it follows the view rather than
 * any caller.
 */
package com.lorsalin.video.common

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.animation.doOnCancel
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.base.R
import com.lorsalin.video.base.TransActivity
import com.lorsalin.video.appContext
import java.io.ByteArrayOutputStream
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Holds the last toast so each new one cancels it first; at most one of these toasts is visible.
 */
private var toast: Toast? = null
/**
 * Up to two decimals with trailing zeros dropped, e.g. 12.50 gives "12.5" and 3.0 gives "3".
 */
private val decimalFormat = DecimalFormat("#.##")

/**
 * Always starts from the application context, so TransActivity.startOuter opens the dialog in a
 * new task even when the app has no activity in front.
 */
fun startOuterDialog(onCreated: (Activity) -> BaseDialog) {
    val delegate = TransActivity.GlobalDialogDelegate.create(onCreated)

    TransActivity.startOuter(appContext, delegate)
}

/**
 * An Activity context opens the dialog in its own task, any other context in a new task, and a
 * null context shows nothing.
 */
fun startDialog(context: Context?, onCreated: (Activity) -> BaseDialog) {
    TransActivity.start(context, TransActivity.GlobalDialogDelegate.create(onCreated))
}

fun Int.showToastRes() {
    showToast(appContext.getString(this))
}

/**
 * Uses the small toast layout and the default toast position, unlike showToastGravity.
 */
fun showToast(content: CharSequence) {
    toast?.cancel()
    // Every toast here is LENGTH_LONG, and the inflated custom view replaces the default text
    // layout.
    toast = Toast.makeText(appContext, content, Toast.LENGTH_LONG)
    val view = LayoutInflater.from(appContext).inflate(R.layout.view_toast_small, null)
    view.findViewById<TextView>(R.id.toast_content).text = content
    toast?.setView(view)
    toast?.show()
}

fun Int.showToastResGravity(gravity: Int = Gravity.LEFT) {
    showToastGravity(appContext.getString(this), gravity)
}

fun showToastGravity(content: CharSequence, gravity: Int = Gravity.LEFT) {
    toast?.cancel()
    toast = Toast.makeText(appContext, content, Toast.LENGTH_LONG)
    val view = LayoutInflater.from(appContext).inflate(R.layout.view_toast, null)
    val contentView = view.findViewById<TextView>(R.id.toast_content)
    contentView.text = content
    contentView.gravity = gravity
    toast?.setView(view)
    // The toast itself is always centred; the gravity argument only aligns text inside the view.
    toast?.setGravity(Gravity.CENTER, 0, 0)
    toast?.show()
}

/**
 * Encodes at quality 100 into memory and returns the bytes; with recycle true the bitmap cannot be
 * used afterwards.
 */
fun toJpegBytes(bmp: Bitmap, recycle: Boolean): ByteArray {
    val baos = ByteArrayOutputStream()

    // Recycling waits until compress has written every byte, because a recycled bitmap can no
    // longer be read.
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)

    if (recycle) {
        bmp.recycle()
    }

    val bytes = baos.toByteArray()
    try {
        baos.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return bytes
}

fun View.startBreath() {
    // Cancels the animator left in the tag by an earlier call, so repeated calls do not stack
    // animations.
    this.stopBreath()
    // Scales 1 to 1.1 and back over 600 ms, repeating until stopped or detached.
    val breathAnimator = ValueAnimator.ofFloat(1f, 1.1f, 1f)
    breathAnimator.duration = 600

    // The same value goes to both axes, so the view grows evenly around its pivot.
    breathAnimator.addUpdateListener { animation ->
        val scale = animation.animatedValue as Float
        this.scaleX = scale
        this.scaleY = scale
    }

    // Parent clipping is turned off so the 10% enlargement is not cut at the parent's bounds.
    this.parent.let {
        if (it is ViewGroup) {
            it.clipChildren = false
            it.clipToPadding = false
        }
    }

    val detachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {

        }

        // The animator repeats forever, so detaching is what stops it.
        override fun onViewDetachedFromWindow(v: View) {
            breathAnimator.cancel()
        }

    }
    this.addOnAttachStateChangeListener(detachListener)
    // A cancelled animator needs its listener no more, so repeated calls don't pile them up.
    breathAnimator.doOnCancel { this.removeOnAttachStateChangeListener(detachListener) }

    breathAnimator.repeatCount = ValueAnimator.INFINITE
    breathAnimator.start()
    // The tag is set after start, so the next startBreath or stopBreath finds this animator.
    this.setTag(R.id.tag_view_breath_animator, breathAnimator)
}

/**
 * Only cancels; the doOnCancel action then removes the detach listener.
 */
fun View.stopBreath() {
    (this.getTag(R.id.tag_view_breath_animator) as? ValueAnimator)?.cancel()
}

fun ImageView.loadImage(url: String?, placeholder: Int = 0, owner: LifecycleOwner? = null) {
    // Owner is looked up in order: the explicit owner, the view tree owner, then the hosting
    // activity.
    val lifecycleOwner = owner ?: ViewTreeLifecycleOwner.get(this) ?: getActivity() as? LifecycleOwner
    // Glide.with(this) is used only when an owner is at least CREATED; otherwise the request goes
    // through the application context and is not tied to any lifecycle.
    val isAlive = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true

    // Glide.with(this) binds the request to the view's own screen lifecycle, so it is cleared
    // along with that screen.
    if (isAlive) {
        Glide.with(this)
            .load(url)
            .placeholder(placeholder)
            .centerCrop()
            .into(this)
    } else {
        Glide.with(appContext)
            .load(url)
            .placeholder(placeholder)
            .centerCrop()
            .into(this)
    }
}

fun setClickListeners(vararg views: View?, listener: (View) -> Unit) {
    // Null entries are skipped; every non-null view gets the same listener.
    views.forEach { it?.setOnClickListener(listener) }
}

/**
 * Does nothing when the view has no ViewGroup parent.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Input is seconds and the output is mm:ss with hours dropped, e.g. 3725 gives "02:05". Zero or
 * negative gives "00:00".
 */
fun Long.formatDuration(): String {
    if (this <= 0) return "00:00"
    val sb = StringBuilder()
    // Hours are dropped before dividing: 3725 % 3600 is 125, and 125 / 60 is 2 minutes; 3725 % 60
    // is 5 seconds.
    val m = this % 3600 / 60
    val s = this % 60
    // Single digits get a leading zero, so 2 becomes "02".
    if (m < 10) {
        sb.append("0")
    }
    sb.append(m).append(":")
    if (s < 10) {
        sb.append("0")
    }
    sb.append(s)
    return sb.toString()
}

/**
 * e.g. 1250 cents gives "12.5".
 */
fun Long.formatCents(): String = decimalFormat.format(this / 100f)

/**
 * e.g. 3 gives 300.
 */
fun Long.yuanToCents(): Long = this * 100

/**
 * Integer division drops the remainder, e.g. 199 gives 1.
 */
fun Long.truncateCents(): Long = this / 100

/**
 * e.g. 25000 gives "2.5".
 */
fun Long.formatWan(): String = decimalFormat.format(this / 10000f)

fun findActivity(context: Context?): AppCompatActivity? {
    var c = context
    // Unwraps both appcompat and platform theme wrappers. Any other context, including null, ends
    // the loop and yields null.
    while (c !is AppCompatActivity) {
        when (c) {
            is ContextThemeWrapper -> c = c.baseContext
            is android.view.ContextThemeWrapper -> c = c.baseContext
            else -> break
        }
    }
    return c as? AppCompatActivity
}

/**
 * Unwraps the view's context with findActivity; null when the view was not built from an
 * AppCompatActivity.
 */
fun View.getActivity() = findActivity(this.context)

/**
 * Uses system display metrics, not the resources of any particular context.
 */
fun Float.dpToPx(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics,
    )
}

/**
 * Same conversion as Float.dpToPx, e.g. 12 at density 3.0 gives 36 px.
 */
fun Int.dpToPx(): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics,
    )
}

/**
 * e.g. 2.456 gives "2.46".
 */
fun Float.formatFloat(): String = decimalFormat.format(this)

/**
 * Walks up the parents to the first non-null background; null if there is none.
 */
fun View.findBackground(): Drawable? {
    val bg = background
    if (bg != null) {
        return bg
    }
    if (parent is ViewGroup) {
        return (parent as ViewGroup).findBackground()
    }
    return null
}

fun RecyclerView.Adapter<*>.isEmpty(): Boolean = itemCount == 0

/**
 * True when the previous call on this view was under 500 ms ago. Every call stores the current
 * time, so the first call is always false.
 */
fun View.isDoubleClick(): Boolean {
    var flag = false

    val lastClickTime = getTag(R.id.tag_last_click_time) as? Long
    val currentTime = System.currentTimeMillis()
    // abs makes the check symmetric, so a clock moved back by under 500 ms also counts as a double
    // click.
    if (lastClickTime != null && (abs(currentTime - lastClickTime) < 500)) {
        flag = true
    }
    // Stored on every call, even a double click, so three quick taps give false, true, true.
    setTag(R.id.tag_last_click_time, currentTime)
    return flag
}

fun View.isLightBackground(): Boolean {
    // A view with no background anywhere up its parents counts as dark.
    val dr = findBackground() ?: return false
    // The drawable is rendered at 10x10 and only the centre pixel (5,5) is sampled.
    val bitmap = dr.toBitmap(10, 10)
    val width = bitmap.width
    val height = bitmap.height
    // Only index 0 is used, as the output slot for the single sampled pixel.
    val pixels = intArrayOf(width, height)
    bitmap.getPixels(pixels, 0, 1, width / 2, height / 2, 1, 1)
    val color = pixels[0]
    kotlin.runCatching {
        bitmap.recycle()
    }
    val red = Color.red(color)
    val green = Color.green(color)
    val blue = Color.blue(color)
    // Alpha is ignored. e.g. (200,150,100) averages 150 and counts as light.
    val avg = (red + green + blue) / 3
    // Threshold 150 on a 0 to 255 average; e.g. (100,150,190) averages 146 and counts as dark.
    return avg >= 150
}

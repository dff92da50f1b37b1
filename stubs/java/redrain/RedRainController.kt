// Stand-in for the red-packet-rain library: over the activity, each item given to setData falls as a
// packet that can be hit (tapped); when the last one has fallen, the rain ends and onResult gets
// the list of RainResult hits.
package redrain

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.random.Random

class RedRainController(private val activity: Activity, private val onResult: (List<RainResult>) -> Unit) {

    interface Callback {
        fun onStart()
        fun onStop()
        fun onHit(result: RainResult?)
        fun onFinish()
    }

    companion object {
        private const val SPAWN_MS = 250L
        private const val FALL_MS = 2500L
    }

    private var layer: FrameLayout? = null
    private var callback: Callback? = null
    private val hits = mutableListOf<RainResult>()
    private var falling = 0
    private var queued = 0

    /** Lays a transparent layer over the activity; the packets come with setData. */
    fun start() {
        if (layer != null) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        layer = FrameLayout(activity).also {
            content.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun setData(type: Int, items: List<RainItem>, callback: Callback) {
        val layer = layer ?: return
        this.callback = callback
        callback.onStart()
        queued += items.size
        items.forEachIndexed { index, item ->
            layer.postDelayed({ drop(layer, item) }, index * SPAWN_MS)
        }
        if (items.isEmpty()) end()
    }

    private fun drop(layer: FrameLayout, item: RainItem) {
        queued--
        falling++
        val size = (56 * activity.resources.displayMetrics.density).toInt()
        val packet = TextView(activity).apply {
            text = "红包"
            gravity = Gravity.CENTER
            setTextColor(Color.YELLOW)
            background = GradientDrawable().apply {
                setColor(Color.rgb(0xE5, 0x39, 0x35))
                cornerRadius = size / 6f
            }
        }
        val width = layer.width.takeIf { it > size } ?: activity.resources.displayMetrics.widthPixels
        val height = layer.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
        layer.addView(packet, FrameLayout.LayoutParams(size, size))
        packet.translationX = Random.nextInt(0, (width - size).coerceAtLeast(1)).toFloat()
        packet.translationY = -size.toFloat()
        packet.setOnClickListener {
            it.isEnabled = false
            it.animate().cancel()
            val result = RainResult(item, SystemClock.uptimeMillis())
            hits.add(result)
            callback?.onHit(result)
            landed(layer, it)
        }
        packet.animate().translationY(height.toFloat()).setDuration(FALL_MS)
            .setInterpolator(LinearInterpolator())
            .withEndAction { landed(layer, packet) }
            .start()
    }

    private fun landed(layer: FrameLayout, packet: View) {
        if (packet.parent == null) return
        layer.removeView(packet)
        falling--
        if (falling == 0 && queued == 0) end()
    }

    private fun end() {
        val layer = layer ?: return
        this.layer = null
        (layer.parent as? ViewGroup)?.removeView(layer)
        callback?.onStop()
        onResult(hits.toList())
        callback?.onFinish()
    }
}

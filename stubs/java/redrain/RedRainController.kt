// Stand-in for the red-packet-rain library: over the activity, each item given to setData falls as a
// packet that can be hit (tapped); when the last one has fallen, the rain ends and onResult gets
// the list of RainResult hits. Packets move by main-looper frames, so a test steps the rain with
// the looper's clock.
package redrain

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
        private const val FRAME_MS = 40L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var layer: FrameLayout? = null
    private var callback: Callback? = null
    private val hits = mutableListOf<RainResult>()
    /** Each falling packet with the time it appeared. */
    private val falling = LinkedHashMap<View, Long>()
    private var queued = 0

    private val frame = object : Runnable {
        override fun run() {
            val layer = layer ?: return
            val now = SystemClock.uptimeMillis()
            val height = layer.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
            for ((packet, at) in falling.entries.toList()) {
                if (now - at >= FALL_MS) {
                    landed(packet)
                } else {
                    packet.translationY = -packet.layoutParams.height + (height + packet.layoutParams.height) * (now - at) / FALL_MS.toFloat()
                }
            }
            if (falling.isNotEmpty()) handler.postDelayed(this, FRAME_MS)
        }
    }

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
            handler.postDelayed({ drop(layer, item) }, index * SPAWN_MS)
        }
        if (items.isEmpty()) end()
    }

    private fun drop(layer: FrameLayout, item: RainItem) {
        queued--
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
        layer.addView(packet, FrameLayout.LayoutParams(size, size))
        packet.translationX = Random.nextInt(0, (width - size).coerceAtLeast(1)).toFloat()
        packet.translationY = -size.toFloat()
        packet.setOnClickListener {
            val result = RainResult(item, SystemClock.uptimeMillis())
            hits.add(result)
            callback?.onHit(result)
            landed(it)
        }
        if (falling.isEmpty()) {
            handler.removeCallbacks(frame)
            handler.postDelayed(frame, FRAME_MS)
        }
        falling[packet] = SystemClock.uptimeMillis()
    }

    private fun landed(packet: View) {
        if (falling.remove(packet) == null) return
        (packet.parent as? ViewGroup)?.removeView(packet)
        if (falling.isEmpty() && queued == 0) end()
    }

    private fun end() {
        val layer = layer ?: return
        this.layer = null
        handler.removeCallbacks(frame)
        (layer.parent as? ViewGroup)?.removeView(layer)
        callback?.onStop()
        onResult(hits.toList())
        callback?.onFinish()
    }
}

/*
 * Keeps a list of broadcasts and an index: setData restarts at the first item, and next advances
 * with wraparound, writing the item's content as the text.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import model.Broadcast

/**
 * Shows one broadcast at a time; next() turns to the following one, from the last back to the
 * first.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var items: List<Broadcast> = emptyList()
    private var index = 0

    fun setData(data: List<Broadcast>) {
        items = data
        index = 0
        show()
    }

    fun next() {
        if (items.isEmpty()) return
        // With 3 items, index 2 wraps to (2 + 1) % 3 = 0.
        index = (index + 1) % items.size
        show()
    }

    private fun show() {
        // An empty list, or an item without content, shows empty text.
        text = items.getOrNull(index)?.content.orEmpty()
    }
}

/*
 * Subclass of BaseLayoutView that always answers true from shouldDisplay and returns the video
 * details layout resource from getLayoutId.
 */
package com.lorsalin.video.view

import android.content.Context
import android.util.AttributeSet
import com.lorsalin.video.R
import com.lorsalin.video.common.BaseLayoutView

class CustomLayoutView(context: Context, attrs: AttributeSet? = null) : BaseLayoutView(context, attrs) {
    override fun shouldDisplay() = true

    override fun getLayoutId() = R.layout.layout_video_details
}

// Stand-in for the video-feed SDK's error view (part of its ttdp_frag_draw layout).
package com.bytedance.sdk.dp.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class DPErrorView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

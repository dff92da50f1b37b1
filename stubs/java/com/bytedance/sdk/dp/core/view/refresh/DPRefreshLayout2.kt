// Stand-in for the video-feed SDK's refresh container (part of its ttdp_frag_draw layout).
package com.bytedance.sdk.dp.core.view.refresh

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class DPRefreshLayout2(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

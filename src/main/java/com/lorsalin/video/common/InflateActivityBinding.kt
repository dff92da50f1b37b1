package com.lorsalin.video.common

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

internal class InflateActivityBinding(
    private val activity: Activity,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        // Calls a static inflate(LayoutInflater) through reflection with a null receiver and casts
        // the result to ViewBinding.
        return ViewBinding::class.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, activity.layoutInflater) as ViewBinding
    }
}

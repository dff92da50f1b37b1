package com.lorsalin.video.common

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

internal class InflateActivityBinding(
    private val activity: Activity,
    private val bindingClass: Class<out ViewBinding>,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        // Calls the binding class's static inflate(LayoutInflater) through reflection with a null
        // receiver and casts the result to ViewBinding.
        return bindingClass.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, activity.layoutInflater) as ViewBinding
    }
}

package com.lorsalin.video.common

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

internal class InflateFragmentBinding(
    private val fragment: Fragment,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        // Calls a static inflate(LayoutInflater) through reflection with a null receiver and casts
        // the result to ViewBinding.
        return ViewBinding::class.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, fragment.layoutInflater) as ViewBinding
    }
}

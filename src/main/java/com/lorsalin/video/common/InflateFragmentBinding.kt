package com.lorsalin.video.common

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

internal class InflateFragmentBinding(
    private val fragment: Fragment,
    private val bindingClass: Class<out ViewBinding>,
) : () -> ViewBinding {
    override fun invoke(): ViewBinding {
        // Calls the binding class's static inflate(LayoutInflater) through reflection with a null
        // receiver and casts the result to ViewBinding.
        return bindingClass.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, fragment.layoutInflater) as ViewBinding
    }
}

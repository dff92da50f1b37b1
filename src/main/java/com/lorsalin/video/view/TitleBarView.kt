/*
 * Title bar with a back icon, a middle title, right-hand text and an underline, set up from the
 * TitleBarView styleable attributes in XML and changeable at run time through setters. The
 * three-argument constructor inflates the binding and then calls init. init reads the attributes
 * and wires the icon to finish the host Activity. setBackClick and setRightTextClick can later
 * replace the click listeners.
 */
package com.lorsalin.video.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorsalin.video.R
import com.lorsalin.video.databinding.ViewTitleBarBinding

/**
 * 标题栏控件
 */
class TitleBarView : ConstraintLayout{
    private val binding:ViewTitleBarBinding
    constructor(context: Context):this(context,null)
    constructor(context: Context, attrs: AttributeSet?):this(context,attrs,0)
    constructor(context:Context, attrs:AttributeSet?, defStyleAttr:Int):super(context, attrs, defStyleAttr){
        binding = ViewTitleBarBinding.inflate(LayoutInflater.from(context), this)
        init(context, attrs,defStyleAttr)
    }
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        setBackgroundColor(ContextCompat.getColor(context,R.color.c_ffffff))
        // Attributes missing from the XML fall back to defaults: the black back icon, white text
        // colors and a visible underline. A missing text attribute yields null, which shows as
        // empty text.
        val typedArray = context.obtainStyledAttributes(attrs,R.styleable.TitleBarView,defStyleAttr,0)
        binding.leftIcon.setImageResource(typedArray.getResourceId(R.styleable.TitleBarView_left_icon,R.drawable.icon_back_black))
        binding.midText.text = typedArray.getString(R.styleable.TitleBarView_mid_text)
        binding.rightText.text = typedArray.getString(R.styleable.TitleBarView_right_text)
        binding.rightText.setTextColor(typedArray.getColor(R.styleable.TitleBarView_right_text_color,ContextCompat.getColor(context,R.color.white)))
        binding.midText.setTextColor(typedArray.getColor(R.styleable.TitleBarView_mid_text_color,ContextCompat.getColor(context,R.color.white)))
        // The integer attribute is used directly as a View visibility constant, so it must hold 0,
        // 4 or 8 (VISIBLE, INVISIBLE, GONE).
        binding.lineView.visibility = typedArray.getInteger(R.styleable.TitleBarView_line_visibility,VISIBLE)

        // The TypedArray is recycled only after the last attribute read.
        typedArray.recycle()
        binding.leftIcon.setOnClickListener {
            // The default back action finishes the screen only when the view was inflated with an
            // Activity context. With any other context, including a wrapper around an Activity,
            // the click does nothing.
            if (context is Activity){
                context.finish()
            }
        }

    }

    fun setBackClick(listener: View.OnClickListener) {
        // Replaces the default finish-the-Activity listener set in init rather than adding a
        // second one.
        binding.leftIcon.setOnClickListener(listener)
    }

    fun getRightText() = binding.rightText.text

    fun setMidText(text: String) {
        binding.midText.text = text
    }

    fun setMidText(resId: Int) {
        binding.midText.setText(resId)
    }


    fun setRightText(string: String) {
        binding.rightText.text = string
    }

    fun setRightTextClick(listener: View.OnClickListener) {
        binding.rightText.setOnClickListener(listener)
    }

    fun setUnderLineVisible(visible : Boolean){
        binding.lineView.visibility = if (visible) VISIBLE else GONE
    }
}

/*
 * Shows a full-window tip dialog with a title, HTML content, optional sub-content and either two
 * buttons or one. The dialog is built in the constructor. Callers then use the setters to fill in
 * text and choose the buttons before showing it. Until a set*Button call replaces them, the close
 * icon and both side buttons simply dismiss. Each button setter runs the caller's listener first
 * and then dismisses.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.base.databinding.DialogTipBinding

class TipDialog2(context: Context) : BaseDialog(context) {

    /**
     * The binding is assigned once in init, and every setter writes through it.
     */
    private val binding: DialogTipBinding

    init {
        binding = DialogTipBinding.inflate(LayoutInflater.from(context))
        binding.root.also {
            setContentView(it)
        }
        // These default listeners dismiss without any caller action, so an unconfigured button
        // still closes the dialog.
        binding.ivClose.setOnClickListener {
            dismiss()
        }
        binding.tvDialogBtnLeft.setOnClickListener {
            dismiss()
        }
        binding.tvDialogBtnRight.setOnClickListener {
            dismiss()
        }
        window?.also {
            it.setBackgroundDrawable(ColorDrawable())
            it.setGravity(Gravity.CENTER)
            // Both dimensions match the parent, so the transparent window covers the screen.
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    fun setTitle(title: String) {
        binding.tvTitle.text = title
    }

    fun setCloseVisible(visible: Boolean) {
        binding.ivClose.isVisible = visible
    }

    /**
     * A textSize of 0 or below keeps the layout's size, and only positive values are applied, in
     * sp units.
     */
    fun setContent(content: String, gravity: Int = Gravity.CENTER, textSize: Float = 0f) {
        binding.tvContent.gravity = gravity
        // Plain newlines are turned into HTML breaks so line breaks survive HTML parsing. For
        // example, "a\nb" becomes "a<br />b" and shows on two lines.
        binding.tvContent.text = Html.fromHtml(content.replace("\n", "<br />"))
        if (textSize > 0f) {
            binding.tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        }
    }

    fun setSubContent(content: String) {
        // The sub-content view is made visible only when this setter is called.
        binding.tvContent2.isVisible = true
        binding.tvContent2.text = content
    }

    fun setLeftButton(buttonText: String, listener: View.OnClickListener?) {
        // Choosing a side button hides the single button. setSingleButton does the reverse and
        // hides both side buttons.
        binding.tvDialogBtnLeft.isVisible = true
        binding.tvDialogBtnOne.isVisible = false
        binding.tvDialogBtnLeft.text = buttonText
        // This replaces the default dismiss listener. A null listener leaves a button that only
        // dismisses.
        binding.tvDialogBtnLeft.setOnClickListener { v ->
            listener?.onClick(v)
            dismiss()
        }
    }

    fun setRightButton(buttonText: String, listener: View.OnClickListener? = null) {
        binding.tvDialogBtnRight.isVisible = true
        binding.tvDialogBtnOne.isVisible = false
        binding.tvDialogBtnRight.text = buttonText
        binding.tvDialogBtnRight.setOnClickListener { v ->
            listener?.onClick(v)
            dismiss()
        }
    }

    fun setSingleButton(buttonText: String, listener: View.OnClickListener?) {
        binding.tvDialogBtnLeft.isVisible = false
        binding.tvDialogBtnRight.isVisible = false
        binding.tvDialogBtnOne.isVisible = true
        binding.tvDialogBtnOne.text = buttonText
        binding.tvDialogBtnOne.setOnClickListener { v ->
            listener?.onClick(v)
            dismiss()
        }
    }
}

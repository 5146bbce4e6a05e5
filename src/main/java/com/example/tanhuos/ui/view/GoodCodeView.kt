/*
 * Styles itself in init: small grey monospace text with tight padding over a rounded outline in
 * the same grey, so layouts only need to set the text.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil

/** A goods code (article number) in a small outlined tag. */
class GoodCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatTextView(context, attrs, defStyle) {
    init {
        textSize = 10f
        typeface = Typeface.MONOSPACE
        setTextColor(context.getColor(R.color.GraryHeavyColor))
        setPadding(ToolUtil.dip2px(4f), ToolUtil.dip2px(1f), ToolUtil.dip2px(4f), ToolUtil.dip2px(1f))
        background = GradientDrawable().apply {
            cornerRadius = ToolUtil.dip2px(2f).toFloat()
            // A width below one pixel is raised to one, so the outline is always at least one
            // pixel wide.
            setStroke(ToolUtil.dip2px(0.5f).coerceAtLeast(1), context.getColor(R.color.GraryHeavyColor))
        }
    }
}

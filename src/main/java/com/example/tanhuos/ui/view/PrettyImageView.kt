/*
 * Rounds its corners through a view outline rather than by changing the bitmap, so any drawable
 * set on it is clipped.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import com.example.tanhuos.utils.ToolUtil

/** An ImageView clipped to rounded corners (8dp). */
class PrettyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, ToolUtil.dip2px(8f).toFloat())
        }
        // Without this, the outline shapes only the shadow and the image keeps square corners.
        clipToOutline = true
    }
}

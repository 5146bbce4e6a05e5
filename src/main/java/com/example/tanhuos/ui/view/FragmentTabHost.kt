package com.example.tanhuos.ui.view

import android.content.Context
import android.util.AttributeSet

/** The served androidx FragmentTabHost, under the name the layout uses. */
@Suppress("DEPRECATION")
class FragmentTabHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.fragment.app.FragmentTabHost(context, attrs)

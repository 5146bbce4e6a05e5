/*
 * A scrolling vertical box that loadView rebuilds: a header text for each group entry and rows of
 * up to three equal-width tags for the cities after it. The JSON objects are kept as they are, not
 * copied, so flipping focus on a tap changes the very list that was passed in. The change callback
 * sees that same list through data.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Cities to pick, three a row under their group headers. loadView takes group rows {name, group:true}
 * each followed by its cities {area_id, name, focus}. A tap asks the change callback (whole list,
 * city) and flips the city's focus only when it answers true.
 */
class CityView(context: Context) : ScrollView(context) {
    private val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ToolUtil.dip2px(16f), 0, ToolUtil.dip2px(16f), ToolUtil.dip2px(16f))
    }
    private var data = JsonArray()
    /**
     * The default allows every flip.
     */
    private var onChange: (JsonArray, JsonObject) -> Boolean = { _, _ -> true }

    init {
        addView(box)
    }

    fun setOnChangeEvent(cb: (JsonArray, JsonObject) -> Boolean) {
        onChange = cb
    }

    fun loadView(list: JsonArray) {
        data = list
        box.removeAllViews()
        var row: LinearLayout? = null
        list.forEach {
            val item = it.asJsonObject
            if (item.has("group")) {
                box.addView(TextView(context).apply {
                    text = item["name"].asString
                    setTextColor(context.getColor(R.color.BlackColor))
                    setPadding(0, ToolUtil.dip2px(16f), 0, ToolUtil.dip2px(8f))
                })
                // Clears the row so the first city after a header starts a new row even when the
                // last row still had room.
                row = null
            } else {
                // Reuses the current row while it holds fewer than three tags, and otherwise
                // starts and adds a new one. Example: five cities give rows of 3 and 2, and
                // weightSum 3 keeps the pair at two-thirds width instead of stretching it.
                val r = row?.takeIf { r -> r.childCount < 3 } ?: LinearLayout(context).apply { weightSum = 3f }.also { r ->
                    box.addView(r)
                    row = r
                }
                r.addView(cityTag(item), LinearLayout.LayoutParams(0, ToolUtil.dip2px(32f), 1f).apply {
                    setMargins(ToolUtil.dip2px(4f), ToolUtil.dip2px(6f), ToolUtil.dip2px(4f), ToolUtil.dip2px(6f))
                })
            }
        }
    }

    private fun cityTag(city: JsonObject) = TextView(context).apply {
        text = city["name"].asString
        gravity = Gravity.CENTER
        show(this, city)
        clickWithTrigger {
            // The callback sees focus as it was before the flip; returning false leaves both the
            // tag and the JSON unchanged.
            if (onChange(data, city)) {
                city.addProperty("focus", !city["focus"].asBoolean)
                show(it, city)
            }
        }
    }

    private fun show(tag: TextView, city: JsonObject) {
        // Every city must carry a boolean focus, and a missing one fails here.
        val focus = city["focus"].asBoolean
        tag.isSelected = focus
        tag.setBackgroundResource(if (focus) R.drawable.radio_4_bg_red else R.drawable.radio_4_bg_grey_hight)
        tag.setTextColor(context.getColor(if (focus) R.color.RealWhiteColor else R.color.BlackColor))
    }
}

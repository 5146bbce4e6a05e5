/*
 * Shows a CityView of all cities and saves each tap as a subscription change. The area answer is
 * an array of objects, each mapping a group name to its cities. It is flattened into one array: a
 * header row {name, group:true} per name, then that group's cities with focus copied from is_sub.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.FrameLayout
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.CityView
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Subscribes cities for the home city sales list; each tap is saved on the backend at once. */
class CityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        val cityView = CityView(this)
        findViewById<FrameLayout>(R.id.city_container).addView(cityView)
        cityView.setOnChangeEvent { _: JsonArray, target: JsonObject ->
            // focus is still the old state here; the home tab reloads once the backend has it.
            HttpHelps.get().putJsonObject("/user/area", mapOf("area_id" to target["area_id"].asString, "is_sub" to !target["focus"].asBoolean))
                .success { EventBusUtils.post(EventCode.CHANGE_TAN_HOME) }
            true
        }
        HttpHelps.get().getJsonObject("/user/area").setLifecycle(this).success {
            val list = JsonArray()
            // For [{"A":[c1,c2]},{"B":[c3]}] the list becomes A, c1, c2, B, c3.
            it["data"].asJsonArray.forEach { group ->
                group.asJsonObject.entrySet().forEach { (name, cities) ->
                    list.add(JsonObject().apply { addProperty("name", name); addProperty("group", true) })
                    cities.asJsonArray.forEach { city ->
                        city.asJsonObject.addProperty("focus", city.asJsonObject["is_sub"].asBoolean)
                        list.add(city)
                    }
                }
            }
            cityView.loadView(list)
        }
    }
}

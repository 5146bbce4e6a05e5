/*
 * Feeds the banner library one JSON object per slide. img_url is loaded with Glide, and a tap
 * passes link_url as the single argument to SkipUtil.skip with type "3".
 */
package com.example.tanhuos.ui.home

import android.content.Context
import com.bumptech.glide.Glide
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.google.gson.JsonObject
import com.youth.banner.holder.BannerImageHolder

/** The spike banner: each value's img_url shown; a tap opens its link_url through SkipUtil. */
class BannerImageAdapter(list: List<JsonObject>, private val context: Context) :
    com.youth.banner.adapter.BannerImageAdapter<JsonObject>(list) {

    override fun onBindView(holder: BannerImageHolder, data: JsonObject, position: Int, size: Int) {
        Glide.with(context).load(data["img_url"].asString).into(holder.imageView)
        // Rebinding replaces the listener, so a reused holder opens the link of the slide it shows
        // now.
        holder.imageView.clickWithTrigger {
            SkipUtil.skip("3", listOf(data["link_url"].asString), context)
        }
    }
}

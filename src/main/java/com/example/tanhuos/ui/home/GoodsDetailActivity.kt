/*
 * Fetches one goods record by the goods_code extra, sending an empty code when the extra is
 * missing, and fills the name, image and price views once it arrives.
 */
package com.example.tanhuos.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity

/** Shows the name, image and price of the goods of extra goods_code. */
class GoodsDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        HttpHelps.get().getJsonObject("/goods/detail", hashMapOf("goods_code" to (intent.getStringExtra("goods_code") ?: ""))).setLifecycle(this).success {
            val data = it["data"].asJsonObject
            findViewById<TextView>(R.id.goods_detail_name).text = data["goods_name"].asString
            Glide.with(this).load(data["img_url"].asString).into(findViewById<ImageView>(R.id.goods_detail_img))
            val price = data["price"].asString
            val unit = data["currency_unit"].asString
            // An empty or "-1" price shows nothing. Otherwise a known unit puts its symbol in
            // front, so USD with 12 shows $12, and any other unit shows the bare 12.
            findViewById<TextView>(R.id.goods_detail_price).text =
                if (price.isEmpty() || price == "-1") "" else (mapOf("USD" to "$", "CNY" to "¥", "GBP" to "￡", "EUR" to "€")[unit] ?: "") + price
        }
    }
}

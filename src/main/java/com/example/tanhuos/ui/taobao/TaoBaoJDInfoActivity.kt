/*
 * Shows a product from intent extras: an image loaded through Glide, then the title, price, sku
 * and spec text. The button builds the mobile product URL from the sku and wraps it in an app deep
 * link whose JSON params are percent-encoded. Both go to SkipUtil, the app link first.
 */
package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil

/** Shows a JD item (extras skuid, array, title, price, image); the button opens it through SkipUtil. */
open class TaoBaoJDInfoActivity : BaseActivity() {

    open val pageTitle = "BP跳转"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same layout as TaoBaoInfoActivity and makes its image view visible here.
        setContentView(R.layout.activity_taobao_info)
        val skuid = intent.getStringExtra("skuid") ?: ""
        findViewById<TextView>(R.id.page_title).text = pageTitle
        val imageView = findViewById<ImageView>(R.id.image_view)
        imageView.visibility = View.VISIBLE
        Glide.with(this).load(intent.getStringExtra("image")).into(imageView)
        // The string template prints a missing title, price or array extra as the text null.
        findViewById<TextView>(R.id.info_content).text = "${intent.getStringExtra("title")}\n" +
                "价格：${intent.getStringExtra("price")}\nSKU：$skuid\n规格：${intent.getStringExtra("array")}"
        findViewById<View>(R.id.open_btn).clickWithTrigger {
            val url = "https://item.m.jd.com/product/$skuid.html"
            // Only quotes and braces are encoded, and the URL inside is left as it is. Example:
            // {"category":"jump"} becomes %7B%22category%22:%22jump%22%7D.
            val appUrl = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"m\",\"action\":\"to\",\"url\":\"$url\"}"
                .replace("\"", "%22").replace("{", "%7B").replace("}", "%7D")
            SkipUtil.skip("3", listOf(appUrl, url), this)
        }
    }
}

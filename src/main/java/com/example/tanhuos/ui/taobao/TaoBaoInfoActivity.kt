/*
 * Reads the item id and the release time from the intent and shows them under the page title. On a
 * tap it builds the item's web URL and gives SkipUtil an app deep link that wraps that URL,
 * followed by the plain URL itself.
 */
package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil

/** Shows a Taobao item (extras itemId, public_time); the button opens it through SkipUtil. */
open class TaoBaoInfoActivity : BaseActivity() {

    /**
     * Subclasses override this to change the title; onCreate reads it.
     */
    open val pageTitle = "BP跳转"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taobao_info)
        // A missing extra gives an empty id, and the URL is still built with nothing after id=.
        val itemId = intent.getStringExtra("itemId") ?: ""
        findViewById<TextView>(R.id.page_title).text = pageTitle
        findViewById<TextView>(R.id.info_content).text =
            "商品ID：$itemId\n发售时间：${intent.getStringExtra("public_time") ?: ""}"
        findViewById<View>(R.id.open_btn).clickWithTrigger {
            val url = "https://item.taobao.com/item.htm?id=$itemId"
            SkipUtil.skip("3", listOf("tbopen://m.taobao.com/tbopen/index.html?h5Url=$url", url), this)
        }
    }
}

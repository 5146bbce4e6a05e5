/*
 * Takes a pasted item link, pulls the id out of its query text and opens infoClass with it.
 * Subclasses change the title and the target screen through the two open properties.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil

/** BP jump: a Taobao item link goes in; the item id after "id=" opens TaoBaoInfoActivity. */
open class TaoBaoInputActivity : BaseActivity() {

    open val pageTitle = "BP跳转"
    open val infoClass: Class<*> = TaoBaoInfoActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taobao_input)
        findViewById<TextView>(R.id.page_title).text = pageTitle
        val linkInput = findViewById<EditText>(R.id.link_input)
        findViewById<View>(R.id.open_btn).clickWithTrigger {
            val link = linkInput.text.toString()
            // A link without id= only gets a toast, and no screen opens.
            if (link.contains("id=")) {
                val intent = Intent(this, infoClass)
                // Keeps the text after the first id= up to the next &, or to the end of the link.
                // Example: a link ending in ?spm=x&id=123&sku=9 gives 123.
                intent.putExtra("itemId", link.substringAfter("id=").substringBefore("&"))
                startActivity(intent)
            } else {
                ToolUtil.makeToast(this, "链接中没有商品id").show()
            }
        }
    }
}

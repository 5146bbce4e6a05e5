/*
 * Shows an update prompt built from a JSON "info" extra, filling the title and body from its
 * "title" and "content" fields. Tapping the button starts DownloadService with the version and
 * closes the screen, and tapping the outer layout also closes it.
 */
package com.example.tanhuos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.service.DownloadService
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

class UpgradeActivity: BaseActivity() {

    private lateinit var titleView: TextView
    private lateinit var containerView: View
    private lateinit var contentView: TextView
    private lateinit var updateButton: Button
    /**
     * Stays null when the "info" extra is absent; otherwise it holds the parsed object that the
     * button handler later reads "version" from.
     */
    private var versionInfo: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setClip(false)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_upgrade)

        titleView = findViewById(R.id.update_title)
        containerView = findViewById(R.id.update_content_container)
        contentView = findViewById(R.id.update_content)
        updateButton = findViewById(R.id.update_button)
        // Top padding scales with screen width: with a 1080px width, 84dp at 252px and 20dp at
        // 60px, (1080 - 252) / 2 * 0.8 + 60 = 391.2, truncated to 391.
        containerView.setPadding(0, ((ToolUtil.mScreenWidth(this) - ToolUtil.dip2px(84f)) / 2f * 0.8f + ToolUtil.dip2px(20f)).toInt(), 0, 0)

        updateButton.clickWithTrigger {
            val intent = Intent(this, DownloadService::class.java)
            // Dots are stripped before handing the version on, so "1.2.3" is sent as "123".
            intent.putExtra("version", versionInfo!!.get("version").asString.replace(".", ""))
            startService(intent)
            finish()
        }
        // Consumes clicks on the content so they don't reach the outer layout
        containerView.clickWithTrigger { }

        // Taps that land outside the content container reach this outer layout and dismiss the
        // screen.
        findViewById<View>(R.id.update_layout).clickWithTrigger { finish() }

        val info = intent.getStringExtra("info")
        if (info != null) {
            versionInfo = Gson().fromJson(info, JsonObject::class.java)
            titleView.text = versionInfo!!.get("title").asString
            contentView.text = versionInfo!!.get("content").asString
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The outer layout's background is reset to the transparent colour resource while the
        // activity is torn down.
        findViewById<View>(R.id.update_layout).setBackgroundColor(resources.getColor(R.color.transparent))
    }
}

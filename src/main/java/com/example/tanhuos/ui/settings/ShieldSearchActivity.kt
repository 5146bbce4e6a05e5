/*
 * A single-field form: tapping add sends the typed keyword in a PUT. Only when that succeeds does
 * it return RESULT_OK and close, so a request that never succeeds leaves the screen open with the
 * text still in place.
 */
package com.example.tanhuos.ui.settings

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * Adds a shield keyword on the backend and answers Activity.RESULT_OK, which makes
 * ShieldListActivity reload.
 */
class ShieldSearchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shield_search)
        val input = findViewById<EditText>(R.id.shield_search_input)
        findViewById<TextView>(R.id.shield_search_add).clickWithTrigger {
            // The text is sent as typed, with no trimming and no check for empty input.
            HttpHelps.get().putJsonObject("/radar/shield", mapOf("keyword" to input.text.toString()))
                .success {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setLifecycle(this)
        }
    }
}

/*
 * Turns a list of candidate links into at most one ACTION_VIEW launch, catching
 * ActivityNotFoundException and moving on until an app accepts one.
 */
package com.example.tanhuos.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object SkipUtil {
    /**
     * Opens an app link of the given kind (type, e.g. "3" or a list's skip_class) with ACTION_VIEW:
     * the first url that some app takes, skipping empty ones; a toast when none does.
     */
    fun skip(type: String, urls: List<String>, context: Context) {
        for (url in urls.filter { it.isNotEmpty() }) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context; the first
                // success returns at once, so later urls and the toast are skipped.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        ToolUtil.makeToast(context, "未安装对应的应用").show()
    }
}

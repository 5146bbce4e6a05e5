/*
 * Reuses TaoBaoInputActivity, and the title is a getter because intent is not yet set at
 * construction.
 */
package com.example.tanhuos.ui.taobao

/** Timed jump (extra "type" shown in the title): the item link opens TaoBaoSkipInfoActivity. */
class TaoBaoSkipInputActivity : TaoBaoInputActivity() {
    override val pageTitle get() = "定时跳转 · 类型${intent.getStringExtra("type") ?: ""}"
    override val infoClass: Class<*> = TaoBaoSkipInfoActivity::class.java
}

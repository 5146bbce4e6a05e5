/*
 * Only the page title differs; everything else comes from TaoBaoJDInfoActivity.
 */
package com.example.tanhuos.ui.taobao

/** The timed-jump form of TaoBaoJDInfoActivity. */
class TaoBaoSkipJDInfoActivity : TaoBaoJDInfoActivity() {
    override val pageTitle = "定时跳转"
}

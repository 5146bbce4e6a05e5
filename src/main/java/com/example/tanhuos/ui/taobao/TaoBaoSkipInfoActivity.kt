/*
 * Only the page title differs; everything else comes from TaoBaoInfoActivity.
 */
package com.example.tanhuos.ui.taobao

/** The timed-jump form of TaoBaoInfoActivity. */
class TaoBaoSkipInfoActivity : TaoBaoInfoActivity() {
    override val pageTitle = "定时跳转"
}

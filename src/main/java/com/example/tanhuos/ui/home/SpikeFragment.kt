/*
 * Shows two sale calendars fetched from the same endpoint: bp_type 1 feeds the sale list and
 * bp_type 0 feeds the draw list. `bpType` picks which one `filterEmptyGroup` flattens into header
 * objects followed by their items for the single `SpikeListAdapter`. Each flattening also rebuilds
 * the scroll-sync state, `saleTypeList` ranges and `drawFutureIndex`, which `onScrolled` reads to
 * keep the tab strips in step with the list. The collapsing app bar drives `changeSkipPosition`,
 * which slides three shortcut entries between expanded and collapsed layouts. Item taps open a
 * detail activity chosen by the persisted `skipType`; for m.jd.com links a hidden WebView loads
 * the page and hands its HTML back through `JsObject.getHtml`, which scrapes fields, posts a
 * history record and opens the detail screen.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.WebViewActivity
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.taobao.SuspendClockActivity
import com.example.tanhuos.ui.taobao.TaoBaoInfoActivity
import com.example.tanhuos.ui.taobao.TaoBaoInputActivity
import com.example.tanhuos.ui.taobao.TaoBaoJDInfoActivity
import com.example.tanhuos.ui.taobao.TaoBaoSkipInfoActivity
import com.example.tanhuos.ui.taobao.TaoBaoSkipInputActivity
import com.example.tanhuos.ui.taobao.TaoBaoSkipJDInfoActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import java.util.ArrayList
import java.util.HashMap

class SpikeFragment : BaseFragment() {

    /**
     * Hosting activity cast to `BaseActivity`; used for colors, drawables and starting activities.
     */
    private lateinit var mContext: BaseActivity
    private lateinit var mView: View

    private lateinit var listView: RecyclerView
    private lateinit var listAdapter: SpikeListAdapter
    private lateinit var dialogPlus: DialogPlus

    private lateinit var dialogListView: RecyclerView
    private lateinit var dialogAdapter: SpikeDialogAdapter

    private lateinit var skipView: TextView
    private lateinit var bpView: TextView
    private lateinit var filterBtn: TextView

    /**
     * 1 shows the sale list (bp_type 1 data, date tabs), 0 shows the draw list (bp_type 0 data,
     * two-state tabs); starting at 1 makes the sale list the default.
     */
    private var bpType = 1
    /**
     * 0 or 1, persisted under "spike_skip_type"; picks which detail activity an item tap opens and
     * which slot `default_skip_button` sits in.
     */
    private var skipType = 0
    private var isFirst = true

    private lateinit var refreshView: SmartRefreshLayout

    private lateinit var saleDateScrollView: HorizontalScrollView
    private lateinit var saleDateContainer: LinearLayout
    private lateinit var drawTypeContainer: LinearLayout

    private lateinit var saleTypeBtn: TextView
    private lateinit var drawTypeBtn: TextView

    /**
     * Index into `saleTypeList` of the highlighted date tab, or -1 when none; `checkSaleType`
     * ignores a repeat of the same index.
     */
    private var tabKey = -1


    private lateinit var bar_layout: AppBarLayout

    /**
     * Category lists from each response's product_types, handed to the filter dialog for the
     * active mode.
     */
    private val saleProductList = ArrayList<JsonElement>()
    private val drawProductList = ArrayList<JsonElement>()

    /**
     * Raw group objects, each with a class_time and an items array, before filtering and
     * flattening.
     */
    private val saleListData = ArrayList<JsonElement>()
    private val drawListData = ArrayList<JsonElement>()

    private lateinit var tabLine: View

    /**
     * One entry per run of consecutive groups sharing a "type": name, index (position of the run's
     * first header in the flattened list) and max (exclusive end); rebuilt by every
     * `filterEmptyGroup` call.
     */
    private var saleTypeList = ArrayList<JsonObject>()

    private lateinit var webView: WebView

    /**
     * Position of the "未开始" header in the flattened draw list; reset to 10000 when there is no
     * such group, so the scroll check effectively never selects the second tab.
     */
    private var drawFutureIndex = 10000

    /**
     * 0 means the first draw tab ("进行中") is highlighted, 1 means the second ("未开始").
     */
    private var drawType = 0

    /**
     * True only while the app bar is fully expanded (offset 0).
     */
    private var isScrollTop = true

    @Volatile
    private var bridgePageAllowed = false

    /**
     * True for the exact host or any subdomain of it; a null URL or one without a host gives
     * false. For example, a host of item.m.jd.com ends with ".jd.com" and passes, while xjd.com
     * fails because the dot is required.
     */
    private fun isJdPage(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host?.lowercase() } ?: return false
        return host == "jd.com" || host.endsWith(".jd.com")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.home_spike, container, false)
        bar_layout = root.findViewById(R.id.bar_layout)
        // Read before `initView` and `initTopSkip`, since both the click handlers and the default
        // button's starting slot depend on it.
        skipType = PreferencesUtil.getInt("spike_skip_type", 0)
        mView = root
        listView = root.findViewById(R.id.list_view)

        skipView = root.findViewById(R.id.default_skip_dingshi)
        bpView = root.findViewById(R.id.default_skip_bp)
        filterBtn = root.findViewById(R.id.filter_btn_name)

        saleDateScrollView = root.findViewById(R.id.date_type_scroll)
        saleDateContainer = root.findViewById(R.id.date_type_container)
        drawTypeContainer = root.findViewById(R.id.draw_type_container)

        saleTypeBtn = root.findViewById(R.id.list_time_button)
        drawTypeBtn = root.findViewById(R.id.list_draw_button)

        // Created before `initView`, which wires the dialog listener, the list view and the skip
        // listener to this adapter.
        listAdapter = SpikeListAdapter(context as BaseActivity)
        mContext = context!! as BaseActivity
        refreshView = root.findViewById(R.id.refresh_layout)
        // Pull-to-refresh refetches both lists; only the bp_type 0 request ends the refresh
        // indicator, on success or failure.
        refreshView.setOnRefreshListener {
            getCalendarList()
        }
        initView(root)
        initShow()

        tabLine = root.findViewById(R.id.tab_line)

        // Swaps the two option backgrounds to mark option 1, using the same drawable pair as the
        // click handlers in `initView`.
        if (skipType == 1) {
            skipView.background = mContext.getDrawable(R.drawable.radio_4_bg_grey_hight)
            bpView.background = mContext.getDrawable(R.drawable.radio_4_bg_red)
        }

        root.findViewById<View>(R.id.spike_h5_help).clickWithTrigger {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", "http://m.shopapp.example/h5/spike_description.html")
            intent.putExtra("title", "使用说明")
            context?.startActivity(intent)
        }

        // The offset is 0 when expanded and -totalScrollRange when fully collapsed, so the
        // fraction runs 0..1; for example, a range of 300 with offset -150 gives 0.5. The range
        // check avoids dividing by zero.
        bar_layout.addOnOffsetChangedListener { appBarLayout, i ->
            isScrollTop = i == 0
            if (appBarLayout.totalScrollRange > 0) {
                if (i < 0) {
                    tabLine.visibility = View.VISIBLE
                } else {
                    tabLine.visibility = View.GONE
                }
                changeSkipPosition(-i.toFloat() / appBarLayout.totalScrollRange.toFloat())
            }
        }
        // Binds the shortcut views and computes their interpolation endpoints; this must happen
        // before `changeSkipPosition` can move anything.
        initTopSkip(root)
        return root
    }


    /**
     * Start values are the expanded positions and end values the collapsed ones; all are computed
     * once in `initTopSkip` and consumed by `changeSkipPosition`.
     */
    private lateinit var skipContainer1: View
    private lateinit var skipContainer2: View
    private lateinit var skipContainer3: View
    private lateinit var skipLine1: View
    private lateinit var skipLine2: View
    private lateinit var skipIcon1: View
    private lateinit var skipIcon2: View
    private lateinit var skipIcon3: View
    private lateinit var skipTitle1: View
    private lateinit var skipTitle2: View
    private lateinit var skipTitle3: View

    private var iconStart1: Float = 0f
    private var iconEnd1: Float = 0f

    private var iconStart2: Float = 0f
    private var iconEnd2: Float = 0f

    private var iconStart3: Float = 0f
    private var iconEnd3: Float = 0f

    private var textStart1: Float = 0f
    private var textEnd1: Float = 0f

    private var textStart2: Float = 0f
    private var textEnd2: Float = 0f

    private var textStart3: Float = 0f
    private var textEnd3: Float = 0f

    private var lineStart1: Float = 0f
    private var lineEnd1: Float = 0f

    private var lineStart2: Float = 0f
    private var lineEnd2: Float = 0f

    /**
     * Marker placed under the second or third collapsed slot according to `skipType`; it fades in
     * during the second half of the collapse.
     */
    private lateinit var default_skip_button: View
    private lateinit var skip_des_container: ViewGroup

    /**
     * `oneWidth` is a third of the screen, the collapsed slot width; `twoWidth` is 37% of the
     * screen minus 48dp, the expanded spacing. At 1080px and density 3: `oneWidth` 360 and
     * `twoWidth` 346.32. That gives `iconStart1` 72, `iconEnd1` 180-48=132, `iconStart2`
     * 96+346.32=442.32, `iconEnd2` 132+360=492.
     */
    private fun initTopSkip(view: View) {
        skipContainer1 = view.findViewById(R.id.skip_dingshi_container)
        skipContainer3 = view.findViewById(R.id.skip_time_container)
        skipContainer2 = view.findViewById(R.id.skip_bp_container)
        skipLine1 = view.findViewById(R.id.skip_line_1)
        skipLine2 = view.findViewById(R.id.skip_line_2)
        skipIcon1 = view.findViewById(R.id.skip_1_1)
        skipIcon2 = view.findViewById(R.id.skip_2_1)
        skipIcon3 = view.findViewById(R.id.skip_3_1)
        skipTitle1 = view.findViewById(R.id.skip_1_2)
        skipTitle2 = view.findViewById(R.id.skip_2_2)
        skipTitle3 = view.findViewById(R.id.skip_3_2)
        val oneWidth = ToolUtil.mScreenWidth(context!!) / 3f
        val twoWidth = (ToolUtil.mScreenWidth(context!!) - ToolUtil.dip2px(48f)) * 0.37f
        iconStart1 = ToolUtil.dip2px(24f).toFloat()
        iconEnd1 = oneWidth / 2f - ToolUtil.dip2px(16f)
        iconStart2 = ToolUtil.dip2px(32f) + twoWidth
        iconEnd2 = oneWidth / 2f - ToolUtil.dip2px(16f) + oneWidth
        iconStart3 = ToolUtil.dip2px(48f) + twoWidth * 2
        iconEnd3 = oneWidth / 2f - ToolUtil.dip2px(16f) + oneWidth * 2

        val skipOne = "定时跳转"

        textStart1 = ToolUtil.dip2px(24f).toFloat()
        // Centers the measured title text within the first third; titles 2 and 3 reuse that same
        // offset, shifted by one and two thirds.
        textEnd1 = oneWidth / 2f - (skipTitle1 as TextView).paint.measureText(skipOne) / 2f
        textStart2 = ToolUtil.dip2px(32f) + twoWidth
        textEnd2 = oneWidth + textEnd1
        textStart3 = ToolUtil.dip2px(48f) + twoWidth * 2
        textEnd3 = textEnd1 + oneWidth * 2
        // Separators start just past each expanded card and end exactly on the third boundaries.
        lineStart1 = twoWidth + ToolUtil.dip2px(16f)
        lineStart2 = twoWidth * 2 + ToolUtil.dip2px(32f)
        lineEnd1 = oneWidth
        lineEnd2 = oneWidth * 2

        default_skip_button = view.findViewById(R.id.default_skip_button)
        // Collapsed position is a slot boundary minus 42dp; for example, `skipType` 1 at 1080px
        // and density 3 gives 720-126=594.
        if (skipType == 1) {
            default_skip_button.translationX =
                oneWidth * 2 - ToolUtil.dip2px(42f)
        } else {
            default_skip_button.translationX = oneWidth - ToolUtil.dip2px(42f)
        }

        skip_des_container = view.findViewById(R.id.skip_des_container)
        // Description children 0–4 are pinned to the expanded starts: 0 and 1 under the first
        // entry, 2 and 3 under the second, 4 under the third.
        skip_des_container.getChildAt(0).translationX = iconStart1
        skip_des_container.getChildAt(1).translationX = iconStart1
        skip_des_container.getChildAt(2).translationX = iconStart2
        skip_des_container.getChildAt(3).translationX = iconStart2
        skip_des_container.getChildAt(4).translationX = iconStart3
        // Applies the expanded layout at once, without waiting for the first offset callback.
        changeSkipPosition(0f)
    }

    /**
     * Linear interpolation start + (end - start) * value, where 0 means expanded and 1 means
     * collapsed. The descriptions fade out in step with value. The default button stays invisible
     * until 0.5, then ramps so that 0.75 gives alpha 0.5 and 1 gives 1.
     */
    private fun changeSkipPosition(value: Float) {
        skipIcon1.translationX = iconStart1 + (iconEnd1 - iconStart1) * value
        skipIcon2.translationX = iconStart2 + (iconEnd2 - iconStart2) * value
        skipIcon3.translationX = iconStart3 + (iconEnd3 - iconStart3) * value
        skipTitle1.translationX = textStart1 + (textEnd1 - textStart1) * value
        skipTitle2.translationX = textStart2 + (textEnd2 - textStart2) * value
        skipTitle3.translationX = textStart3 + (textEnd3 - textStart3) * value
        skipLine1.translationX = lineStart1 + (lineEnd1 - lineStart1) * value
        skipLine2.translationX = lineStart2 + (lineEnd2 - lineStart2) * value

        skip_des_container.alpha = 1 - value
        if (value < 0.5f) {
            default_skip_button.alpha = 0f
        } else {
            default_skip_button.alpha = (value - 0.5f) / 0.5f
        }
    }

    /**
     * Builds the WebView used to scrape item pages and registers `JsObject` as "androids", the
     * name the injected javascript: call in `getJDHtml` uses. It also sets up the category dialog,
     * all click handlers, the list and its scroll sync.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView(view: View) {
        webView = WebView(context)
        //默认是不启用JS功能的
        webView.settings.javaScriptEnabled = true
        //启用DOM本地存储功能
        webView.settings.domStorageEnabled = true
        //启用本地数据库 databases 功能
        webView.settings.databaseEnabled = true
        /**
         * 设置JSBridge的接口,"androids"为js中访问该对象的名称
         * 设置给WebView即可让js代码可以访问这类型的方法
         */
        webView.addJavascriptInterface(JsObject(context as Activity), "androids")

        // Category dialog: a 3-column grid whose data is swapped between the sale and draw
        // category lists by mode.
        val categoryDialogView = LayoutInflater.from(context)
            .inflate(R.layout.spike_category_dialog, null, false)
        dialogListView = categoryDialogView.findViewById(R.id.list_view)
        dialogAdapter = SpikeDialogAdapter(context as BaseActivity)
        dialogListView.layoutManager = GridLayoutManager(context, 3)
        dialogListView.adapter = dialogAdapter
        dialogPlus = DialogPlus.newDialog(context)
            .setContentHolder(ViewHolder(categoryDialogView))
            .setContentBackgroundResource(R.color.transparent)
            .create()
        categoryDialogView.findViewById<View>(R.id.close_btn).clickWithTrigger {
            dialogPlus.dismiss()
        }

        // Re-flattens the active data filtered by the chosen product_type_id, keeps the adapter's
        // current type, and rebuilds the tabs as a side effect of `filterEmptyGroup`.
        dialogAdapter.setItemListener { id, name ->
            listAdapter.setData(filterEmptyGroup(id), listAdapter.type)
            filterBtn.text = name
            dialogPlus.dismiss()
        }
        view.findViewById<View>(R.id.skip_dingshi_container).clickWithTrigger {
            val intent = Intent(context, TaoBaoSkipInputActivity::class.java)
            // Only this shortcut passes type "1" to the input screen.
            intent.putExtra("type", "1")
            mContext.startActivity(intent)
        }

        view.findViewById<View>(R.id.skip_bp_container).clickWithTrigger {
            val intent = Intent(context, TaoBaoInputActivity::class.java)
            mContext.startActivity(intent)
        }

        view.findViewById<View>(R.id.skip_time_container).clickWithTrigger {
            val intent = Intent(context, SuspendClockActivity::class.java)
            mContext.startActivity(intent)
        }

        // Acts only when switching from 1 to 0. It persists the choice and moves the marker to the
        // first slot boundary minus 42dp, matching `initTopSkip`'s placement for 0.
        skipView.clickWithTrigger {
            if (skipType == 1) {
                skipType = 0
                skipView.background = mContext.getDrawable(R.drawable.radio_4_bg_red)
                bpView.background = mContext.getDrawable(R.drawable.radio_4_bg_grey_hight)
                PreferencesUtil.saveValue(
                    "spike_skip_type",
                    skipType
                )
                default_skip_button.translationX =
                    ToolUtil.mScreenWidth(context!!) / 3 - ToolUtil.dip2px(42f)
            }
        }

        // Mirror of the handler above: switches 0 to 1 and moves the marker to the two-thirds
        // boundary.
        bpView.clickWithTrigger {
            if (skipType == 0) {
                skipType = 1
                skipView.background = mContext.getDrawable(R.drawable.radio_4_bg_grey_hight)
                bpView.background = mContext.getDrawable(R.drawable.radio_4_bg_red)
                PreferencesUtil.saveValue(
                    "spike_skip_type",
                    skipType
                )
                default_skip_button.translationX =
                    ToolUtil.mScreenWidth(context!!) / 3 * 2 - ToolUtil.dip2px(42f)
            }
        }

        view.findViewById<View>(R.id.filter_btn).clickWithTrigger {
            dialogPlus.show()
        }

        // `bpType` must be set before `filterEmptyGroup`, which picks its data source and tab
        // handling from it; the filter label and dialog categories reset to the unfiltered sale
        // state.
        saleTypeBtn.clickWithTrigger {
            if (bpType == 0) {
                bpType = 1
                saleTypeBtn.setTextColor(mContext.getColor(R.color.RealWhiteColor))
                saleTypeBtn.background = mContext.getDrawable(R.drawable.radio_8_bg_red)
                drawTypeBtn.setTextColor(mContext.getColor(R.color.BlackColor))
                drawTypeBtn.setBackgroundColor(mContext.getColor(R.color.transparent))
                drawTypeContainer.visibility = View.GONE
                filterBtn.text = "全部"
                listAdapter.setData(filterEmptyGroup(""), 0)
                dialogAdapter.setData(saleProductList)
            }
        }

        // Same switch for the draw list, with adapter type 1; the draw tab row is made visible.
        drawTypeBtn.clickWithTrigger {
            if (bpType == 1) {
                bpType = 0
                drawTypeBtn.setTextColor(mContext.getColor(R.color.RealWhiteColor))
                drawTypeBtn.background = mContext.getDrawable(R.drawable.radio_8_bg_red)
                saleTypeBtn.setTextColor(mContext.getColor(R.color.BlackColor))
                saleTypeBtn.setBackgroundColor(mContext.getColor(R.color.transparent))
                drawTypeContainer.visibility = View.VISIBLE
                filterBtn.text = "全部"
                listAdapter.setData(filterEmptyGroup(""), 1)
                dialogAdapter.setData(drawProductList)
            }
        }

        // The "进行中" group, when present, is always added first to `drawListData`, so scrolling to
        // position 0 shows it.
        drawTypeContainer.getChildAt(0).clickWithTrigger {
            if (drawType == 1) {
                drawType = 0
                (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.RedColor
                    )
                )
                (drawTypeContainer.getChildAt(0) as TextView).textSize = 14f
                (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.TabbarColor
                    )
                )
                (drawTypeContainer.getChildAt(1) as TextView).textSize = 12f
                val mLinearLayoutManager = listView.layoutManager as LinearLayoutManager
                mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
            }
        }

        // Scrolls to each header whose class_time isn't "进行中"; the draw list has at most one, the
        // "未开始" header, so the list lands on the future group.
        drawTypeContainer.getChildAt(1).clickWithTrigger {
            if (drawType == 0) {
                drawType = 1
                (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.RedColor
                    )
                )
                (drawTypeContainer.getChildAt(1) as TextView).textSize = 14f
                (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.TabbarColor
                    )
                )
                (drawTypeContainer.getChildAt(0) as TextView).textSize = 12f
                listAdapter.listData.forEachIndexed { index, jsonElement ->
                    if (jsonElement.asJsonObject.has("group")) {
                        if (jsonElement.asJsonObject.get("class_time").asString != "进行中") {
                            val mLinearLayoutManager =
                                listView.layoutManager as LinearLayoutManager
                            mLinearLayoutManager.scrollToPositionWithOffset(index, 0)
                        }
                    }
                }
            }
        }

        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = listAdapter
        // Keeps tab highlights in step with the first visible row. In draw mode the tab follows
        // `drawFutureIndex`; for example, an active header plus 5 items puts the future header at
        // 6, so first visible row 6 selects the second tab.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val mLinearLayoutManager = listView.layoutManager as LinearLayoutManager
                val firstItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition()
                if (bpType == 0) {
                    if (firstItemIndex >= drawFutureIndex) {
                        drawType = 1
                        (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                            mContext.getColor(
                                R.color.RedColor
                            )
                        )
                        (drawTypeContainer.getChildAt(1) as TextView).textSize = 14f
                        (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                            mContext.getColor(
                                R.color.TabbarColor
                            )
                        )
                        (drawTypeContainer.getChildAt(0) as TextView).textSize = 12f
                    } else {
                        drawType = 0
                        (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                            mContext.getColor(
                                R.color.RedColor
                            )
                        )
                        (drawTypeContainer.getChildAt(0) as TextView).textSize = 14f
                        (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                            mContext.getColor(
                                R.color.TabbarColor
                            )
                        )
                        (drawTypeContainer.getChildAt(1) as TextView).textSize = 12f
                    }
                } else {
                    // Skips work while the current tab's [index, max) range still holds the first
                    // row, avoiding a re-highlight and strip scroll on every scroll event.
                    if (tabKey in saleTypeList.indices &&
                        saleTypeList[tabKey].get("index").asInt <= firstItemIndex &&
                        saleTypeList[tabKey].get("max").asInt > firstItemIndex
                    ) {
                        super.onScrolled(recyclerView, dx, dy)
                        return
                    }
                    // Finds the range containing the first row. For example, with ranges [0,8) and
                    // [8,15), row 9 selects tab 1; the child view at the same index is its tab, as
                    // `initListTypeView` builds them in order.
                    saleTypeList.forEachIndexed { index, jsonObject ->
                        if (jsonObject.get("index").asInt <= firstItemIndex && jsonObject.get("max").asInt > firstItemIndex) {
                            checkSaleType(index, saleDateContainer.getChildAt(index) as TextView)
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // Links containing m.jd.com go through the WebView scrape. Others take everything after
        // the first "id=" to the end of the string as the item id, so "...?id=123" yields "123". A
        // link without "id=" does nothing.
        listAdapter.setSkipListener { itemId, time ->
            if (itemId.contains("m.jd.com")) {
                getJDHtml(itemId)
            } else {
                val index = itemId.indexOf("id=")
                if (index >= 0) {
                    val subStr = itemId.substring(index + 3)
                    var intent = Intent(context, TaoBaoSkipInfoActivity::class.java)
                    // `skipType` 1 opens `TaoBaoInfoActivity`, otherwise `TaoBaoSkipInfoActivity`;
                    // the group's time goes along as public_time.
                    if (skipType == 1) {
                        intent = Intent(context, TaoBaoInfoActivity::class.java)
                    }
                    intent.putExtra("itemId", subStr)
                    intent.putExtra("public_time", time)
                    mContext.startActivity(intent)
                }
            }

        }
    }

    /**
     * Starts the calendar fetch and loads the banner config.
     */
    @SuppressLint("CutPasteId")
    private fun initShow() {
        getCalendarList()

        HttpHelps.get().getJsonObject("/user/customize", hashMapOf("key" to "spike_banner"))
            .success { json ->
                if (json.get("data").asJsonArray.size() > 0) {
                    // Each banner entry's "value" is a JSON string, parsed with Gson into a
                    // `JsonObject` for the adapter.
                    val banner = mView.findViewById<Banner<JsonObject, BannerImageAdapter>>(
                        R.id.spike_banner
                    )
                    banner.visibility = View.VISIBLE
                    val bannerData = ArrayList<JsonObject>()
                    json.get("data").asJsonArray.forEach { one ->
                        bannerData.add(
                            Gson().fromJson(
                                one.asJsonObject.get("value").asString, JsonObject::class.java
                            )
                        )
                    }
                    banner.setAdapter(BannerImageAdapter(bannerData, context!!))
                } else {
                    // With no banner data the banner is never made visible, and the tab divider is
                    // shown instead.
                    tabLine.visibility = View.VISIBLE
                }
            }
    }


    /**
     * Rebuilds the date tab strip from `saleTypeList`, one `TextView` per entry in the same order.
     */
    private fun initListTypeView() {
        saleDateContainer.removeAllViews()
        saleTypeList.forEachIndexed { index, jsonElement ->
            val typeTv = TextView(context)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ToolUtil.dip2px(44f)
            )
            params.setMargins(ToolUtil.dip2px(12f), 0, ToolUtil.dip2px(12f), 0)
            typeTv.layoutParams = params
            typeTv.setTextColor(mContext.getColor(R.color.TabbarColor))
            typeTv.textSize = 12f

            val name = jsonElement.asJsonObject.get("name").asString
            typeTv.text = name
            // The tag stores the entry index so the click handler can find its range; the size
            // check guards against a `saleTypeList` that shrank after the views were built.
            typeTv.tag = index
            typeTv.gravity = Gravity.CENTER
            typeTv.clickWithTrigger {
                if (saleTypeList.size > it.tag as Int) {
                    checkSaleType(it.tag as Int, it)
                    val mLinearLayoutManager = listView.layoutManager as LinearLayoutManager
                    mLinearLayoutManager.scrollToPositionWithOffset(
                        saleTypeList[it.tag as Int].get("index").asInt,
                        0
                    )
                }
            }
            saleDateContainer.addView(typeTv)
        }
        // Resetting `tabKey` first keeps `checkSaleType` from treating tab 0 as a repeat; with no
        // entries nothing is selected.
        tabKey = -1
        (saleDateContainer.getChildAt(0) as? TextView)?.let { checkSaleType(0, it) }

    }

    private var selectSaleDateView: TextView? = null

    /**
     * Highlights the new tab, scrolls the strip so the tab's left edge sits at the strip's middle,
     * then restores the previous tab's style and remembers the new one.
     */
    private fun checkSaleType(id: Int, view: TextView) {
        if (id == tabKey) return
        tabKey = id
        view.setTextColor(mContext.getColor(R.color.RedColor))
        view.textSize = 14f
        val left = view.left
        saleDateScrollView.smoothScrollTo(
            (left - saleDateScrollView.width / 2),
            0
        )
        selectSaleDateView?.setTextColor(mContext.getColor(R.color.TabbarColor))
        selectSaleDateView?.textSize = 12f
        selectSaleDateView = view
    }

    /**
     * Two independent requests whose responses may arrive in either order; each rebuilds only its
     * own lists and redraws only when its mode is active.
     */
    private fun getCalendarList() {

        HttpHelps.get().getJsonObject("/calendar/v2/bp_list", hashMapOf("bp_type" to "0"))
            .success { json ->
                refreshView.finishRefresh(true)
                drawListData.clear()
                drawProductList.clear()
                // Flags every currently selling element with "ing"; these same objects are then
                // placed as the items of the "进行中" group.
                json.get("data").asJsonObject.get("selling_dates").asJsonArray.forEach {
                    it.asJsonObject.addProperty("ing", true)
                }

                // The draw list gets at most two groups: "进行中" with all selling_dates, and "未开始"
                // merging the items of every sell_datas group. For example, groups of 2 and 3
                // items give one future group of 5.
                if (json.get("data").asJsonObject.get("selling_dates").asJsonArray.size() > 0) {
                    val activeData = JsonObject()
                    activeData.addProperty("group", true)
                    activeData.addProperty("class_time", "进行中")
                    activeData.add(
                        "items",
                        json.get("data").asJsonObject.get("selling_dates").asJsonArray
                    )
                    drawListData.add(activeData)
                }

                if (json.get("data").asJsonObject.get("sell_datas").asJsonArray.size() > 0) {
                    val futureData = JsonObject()
                    futureData.addProperty("group", true)
                    futureData.addProperty("class_time", "未开始")
                    val futureItem = JsonArray()
                    json.get("data").asJsonObject.get("sell_datas").asJsonArray.forEach {
                        futureItem.addAll(it.asJsonObject.get("items").asJsonArray)
                    }
                    futureData.add("items", futureItem)
                    drawListData.add(futureData)
                }

                drawProductList.addAll(
                    json.get("data").asJsonObject.get("product_types").asJsonArray
                )
                // Redraws only in draw mode, resetting the filter and scrolling to the top.
                if (bpType == 0) {
                    filterBtn.text = "全部"
                    dialogAdapter.setData(drawProductList)
                    listAdapter.setData(filterEmptyGroup(""), 1)
                    val mLinearLayoutManager = listView.layoutManager as LinearLayoutManager
                    mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
                }
            }
            .error {
                refreshView.finishRefresh(false)
            }

        HttpHelps.get().getJsonObject("/calendar/v2/bp_list",
            hashMapOf("bp_type" to "1"))
            .success { json ->
                saleListData.clear()
                saleProductList.clear()
                // Classifies each sale group by its parsed time, and the checks run in order. A
                // past time goes to "历史发售", even if it falls today. Otherwise a time on today's
                // date goes to "今天". Otherwise one on the date 24 hours ahead goes to "明天".
                // Anything else gets its MM-dd.
                json.get("data").asJsonObject.get("sell_datas").asJsonArray.forEach {
                    val dateTime = ToolUtil.stringToDateTime(
                        it.asJsonObject.get("class_time").asString.replace("T", " ")
                    )
                    val type = if (dateTime.time.time < System.currentTimeMillis()) {
                        // substring(5, 16) keeps the month-through-minute characters of the
                        // yyyy-MM-ddTHH:mm… string, and substring(11, 16) keeps only HH:mm.
                        it.asJsonObject.addProperty(
                            "class_time",
                            it.asJsonObject.get("class_time").asString.substring(5, 16)
                        )
                        "历史发售"
                    } else if (ToolUtil.formatterTime(dateTime.time.time, "yyyy-MM-dd") ==
                        ToolUtil.formatterTime(
                            System.currentTimeMillis(),
                            "yyyy-MM-dd"
                        )
                    ) {
                        it.asJsonObject.addProperty(
                            "class_time",
                            "今天" + it.asJsonObject.get("class_time").asString.substring(11, 16)
                        )
                        "今天"
                    } else if (ToolUtil.formatterTime(dateTime.time.time, "yyyy-MM-dd") ==
                        ToolUtil.formatterTime(
                            System.currentTimeMillis() + 1000 * 60 * 60 * 24,
                            "yyyy-MM-dd"
                        )
                    ) {
                        it.asJsonObject.addProperty(
                            "class_time",
                            "明天" + it.asJsonObject.get("class_time").asString.substring(11, 16)
                        )
                        "明天"
                    } else {
                        val type = ToolUtil.formatterTime(
                            dateTime.time.time,
                            "MM-dd"
                        )
                        it.asJsonObject.addProperty(
                            "class_time",
                            it.asJsonObject.get("class_time").asString.substring(5, 16)
                        )
                        type
                    }
                    // "type" is what `filterEmptyGroup` uses to build date tabs; draw groups never
                    // get it, so they produce none.
                    it.asJsonObject.addProperty("type", type)
                }
                saleListData.addAll(
                    json.get("data").asJsonObject.get("sell_datas").asJsonArray
                )
                saleProductList.addAll(
                    json.get("data").asJsonObject.get("product_types").asJsonArray
                )
                if (bpType == 1) {
                    filterBtn.text = "全部"
                    listAdapter.setData(filterEmptyGroup(""), 0)
                    dialogAdapter.setData(saleProductList)
                    val mLinearLayoutManager = listView.layoutManager as LinearLayoutManager
                    mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
                }
            }.error { }
    }

    /**
     * Flattens the active mode's groups into a header followed by its items, dropping groups left
     * empty by the filter; id "" keeps everything. As side effects it rebuilds `saleTypeList`,
     * resets `drawFutureIndex`, and updates the draw tab visibility or the date strip, so `bpType`
     * must already be set.
     */
    private fun filterEmptyGroup(id: String): MutableList<JsonElement> {
        val list = mutableListOf<JsonElement>()
        saleTypeList.clear()
        drawFutureIndex = 10000
        var lastType = ""
        var hasActiveGroup = false
        var hasFutureGroup = false

        (if (bpType == 0) drawListData else saleListData).forEach { element ->
            val groupData = JsonObject()
            groupData.addProperty("group", true)
            groupData.addProperty("class_time", element.asJsonObject.get("class_time").asString)
            val items = mutableListOf<JsonElement>()
            element.asJsonObject.get("items").asJsonArray.forEach { singleItem ->
                if (id == "") {
                    items.add(singleItem)
                } else {
                    if (singleItem.asJsonObject.get("product_type_id").asString == id) {
                        items.add(singleItem)
                    }
                }
            }
            if (items.size > 0) {
                if (groupData.get("class_time").asString == "进行中") {
                    hasActiveGroup = true
                }
                if (groupData.get("class_time").asString == "未开始") {
                    hasFutureGroup = true
                    // Taken before the header is added, so it equals the header's position.
                    drawFutureIndex = list.size
                }
                // A new tab entry starts only when the type differs from the previous kept group's
                // type. Types [今天, 今天, 明天] with 2, 3 and 1 items give {今天, 0, max 7} and {明天, 7,
                // max 9}; the same type appearing again later gets a second entry.
                if (element.asJsonObject.has("type")) {
                    if (element.asJsonObject.get("type").asString != lastType) {
                        val saleType = JsonObject()
                        saleType.addProperty("name", element.asJsonObject.get("type").asString)
                        saleType.addProperty("index", list.size)
                        saleTypeList.add(saleType)
                    }
                    lastType = element.asJsonObject.get("type").asString
                }
                list.add(groupData)
                list.addAll(items)
                // Updated after every kept group, so max ends as the exclusive end of the last
                // run.
                if (saleTypeList.size > 0) {
                    saleTypeList.last().asJsonObject.addProperty("max", list.size)
                }
            }
        }
        // Hides a draw tab whose group is absent. A missing active group moves the highlight to
        // the future tab, and a missing future group forces `drawType` 0, so with neither, both
        // are hidden and `drawType` ends at 0.
        if (bpType == 0) {
            if (hasActiveGroup) {
                drawTypeContainer.getChildAt(0).visibility = View.VISIBLE
            } else {
                drawTypeContainer.getChildAt(0).visibility = View.GONE
                if (drawType == 0) {
                    drawType = 1
                    (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                        mContext.getColor(
                            R.color.RedColor
                        )
                    )
                    (drawTypeContainer.getChildAt(1) as TextView).textSize = 14f
                    (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                        mContext.getColor(
                            R.color.TabbarColor
                        )
                    )
                    (drawTypeContainer.getChildAt(0) as TextView).textSize = 12f
                }
            }
            if (hasFutureGroup) {
                drawTypeContainer.getChildAt(1).visibility = View.VISIBLE
            } else {
                drawTypeContainer.getChildAt(1).visibility = View.GONE
                drawType = 0
                (drawTypeContainer.getChildAt(0) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.RedColor
                    )
                )
                (drawTypeContainer.getChildAt(0) as TextView).textSize = 14f
                (drawTypeContainer.getChildAt(1) as TextView).setTextColor(
                    mContext.getColor(
                        R.color.TabbarColor
                    )
                )
                (drawTypeContainer.getChildAt(1) as TextView).textSize = 12f
            }
        } else {
            // Sale mode rebuilds the date strip from the fresh `saleTypeList`.
            initListTypeView()
        }

        return list
    }

    /**
     * Bridge exposed to page JavaScript as "androids"; `getHtml` receives the page's outerHTML and
     * the escaped item id injected by `getJDHtml`.
     */
    inner class JsObject(private val context: Activity) {

        /**
         * 获取通过JS传递的HTML文本
         * @param aHtml 返回的HTML文本
         * @param itemId 商品ID
         */
        @JavascriptInterface
        fun getHtml(aHtml: String, itemId: String) {
            // Ignores calls unless the most recently started page passed `isJdPage`.
            if (!bridgePageAllowed) return

            // Title is the text between the first "<title>" and the next "</title>".
            var title = ""
            if (aHtml.indexOf("<title>") > 0) {
                title = aHtml.substring(aHtml.indexOf("<title>") + 7)
                if (title.indexOf("</title>") > 0) {
                    title = title.substring(0, title.indexOf("</title>"))
                }
            }
            var colorSize = ""
            if (aHtml.indexOf("\"newColorSize\":[") > 0) {
                colorSize = aHtml.substring(aHtml.indexOf("\"newColorSize\":[") + 16)
                if (colorSize.indexOf("]") > 0) {
                    colorSize =
                        "[" + colorSize.substring(0, colorSize.indexOf("}]")) + "}]"
                }
            }

            var colorPrice = ""
            // The +5 lands on the value's opening quote, which substring(1, …) drops;
            // `{"p":"99.00",…` yields 99.00.
            if (aHtml.indexOf("{\"p\":\"") > 0) {
                colorPrice = aHtml.substring(aHtml.indexOf("{\"p\":\"") + 5)
                if (colorPrice.indexOf("\",") > 0) {
                    colorPrice = colorPrice.substring(1, colorPrice.indexOf("\","))
                }
            }

            var image = ""
            // substring(1, …) drops the opening bracket; `["a.jpg","b.jpg"]` becomes
            // `"a.jpg","b.jpg"`, and below only the first entry, with its quotes stripped, is
            // appended to the image host.
            if (aHtml.indexOf("\"image\":") > 0) {
                image = aHtml.substring(aHtml.indexOf("\"image\":") + 8)
                if (image.indexOf("]") > 0) {
                    image = image.substring(1, image.indexOf("]"))
                }
            }

            // `skipType` 1 opens `TaoBaoJDInfoActivity`, otherwise `TaoBaoSkipJDInfoActivity`.
            var intent = Intent(context, TaoBaoSkipJDInfoActivity::class.java)
            if (skipType == 1) {
                intent = Intent(context, TaoBaoJDInfoActivity::class.java)
            }

            // Defaults to the id from the URL and is replaced by the page's "ztzs" value when one
            // is found.
            var skuid = itemId
            if (aHtml.indexOf("\"ztzs\":\"") > 0) {
                skuid = aHtml.substring(aHtml.indexOf("\"ztzs\":\"") + 8)
                if (skuid.indexOf("\",") > 0) {
                    skuid = skuid.substring(0, skuid.indexOf("\","))
                }
            }

            intent.putExtra("skuid", skuid)
            intent.putExtra("array", "[]")
            intent.putExtra("title", title)
            intent.putExtra("price", colorPrice)
            intent.putExtra("image", "https://m.360buyimg.com/mobilecms/" + image.split(",").first().replace("\"", ""))

            val imageUrl = "https://m.360buyimg.com/mobilecms/" + image.split(",").first().replace("\"", "")

            // History record for the viewed item with platform_class "3", its link rebuilt from
            // `itemId`; posted without handling a response.
            val data = HashMap<String, String>()
            data["name"] = title
            data["img_url"] = imageUrl
            data["price"] = colorPrice
            data["currency_unit"] = "CNY"
            data["item_id"] = "https://item.m.jd.com/product/$itemId.html"
            data["platform_class"] = "3"
            HttpHelps.get().putJsonObject("/user/ecom_his", data)
            context.startActivity(intent)
        }

    }

    /**
     * Accepts only links whose first 30 characters are the product-page prefix; the item id is the
     * text after that prefix up to the first ".", or "" when there is none.
     */
    fun getJDHtml(code: String) {
        val prefix = if (code.length >= 30) code.substring(0, 30) else code
        if (prefix == "https://item.m.jd.com/product/") {
            mView.findViewById<View>(R.id.login_progress).visibility = View.VISIBLE
            val itemId = code.replace("https://item.m.jd.com/product/", "").let { itemIdString ->
                if (itemIdString.indexOf(".") > 0) {
                    itemIdString.substring(0, itemIdString.indexOf("."))
                } else {
                    ""
                }
            }
            // 转义后放入JS字符串字面量
            val jsItemId = itemId.replace("\\", "\\\\").replace("'", "\\'")
            // Closed before each load; `onPageStarted` reopens it only for pages on the accepted
            // host.
            bridgePageAllowed = false
            webView.loadUrl(code)
            webView.webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Re-evaluated on every page start, redirects included, so the gate reflects
                    // the latest page.
                    bridgePageAllowed = isJdPage(url)
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    //加载完成，调用js方法获取源代码
                    view?.loadUrl("javascript:window.androids.getHtml(document.documentElement.outerHTML,'$jsItemId');void(0)")
                    mView.findViewById<View>(R.id.login_progress).visibility = View.GONE
                }

                /**
                 * 重写该方法，不让页面跳转到其他应用，使用该WebView加载
                 */
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false lets this WebView load every navigation itself instead of
                    // handing it to another app.
                    return false
                }

            }
        } else {
            // Any other link shows a toast and loads nothing.
            ToolUtil.makeToast(mContext, "京东链接不可用").show()
        }
    }

    /**
     * Tapping the home tab for "spike" triggers a pull-to-refresh, which refetches both lists.
     */
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.HOME_TAB_CLICK &&
            (event.data as String) == "spike"
        ) {
            refreshView.autoRefresh()
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }
}

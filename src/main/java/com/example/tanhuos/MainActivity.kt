/*
 * Runs the app's main screen: a FragmentTabHost with four custom tab indicators that animate when
 * selected, an end-side drawer listing radar channels, and a radar-log banner that slides with the
 * channel list. onCreate inflates each tab's indicator, binds its views into lateinit fields and
 * builds that tab's animators before adding the tab. initEvent's tab-change listener then restores
 * the previous tab (tracked in currentTab) to its unselected look before styling and animating the
 * new one. EventBus messages reload channels and flip radarScroll, which decides how the radar tab
 * icon animates, and channel clicks are posted back out as CHANGE_RADAR_CHANNEL events.
 */
package com.example.tanhuos

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.api.Api
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.Info
import com.example.tanhuos.api.model.RadarChannelListDataItem
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.home.HomeFragment
import com.example.tanhuos.ui.home.SpikeFragment
import com.example.tanhuos.ui.radar.RadarChannelAdapter
import com.example.tanhuos.ui.radar.RadarFragment
import com.example.tanhuos.ui.radar.RadarLogsActivity
import com.example.tanhuos.ui.user.UserHomeActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.ui.view.FragmentTabHost
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    /**
     * Home icon pair: during tabAnimation1 icon 1 slides out down-left while icon 2 slides in from
     * 22dp up-right.
     */
    private lateinit var tabHomeIcon1: View
    private lateinit var tabHomeIcon2: View
    private lateinit var tabShopIcon1: View
    private lateinit var tabShopIcon2: View
    private lateinit var tabRadarIcon1: ImageView
    private lateinit var tabRadarIcon2: ImageView
    private lateinit var tabRadarIcon3: ImageView
    /**
     * Small bar whose height moves between 4dp and 12dp, and whose width between 4dp and 3dp,
     * while the radar icon morphs.
     */
    private lateinit var tabRadarIcon4: View
    /**
     * Rotated through one full turn by tabAnimation3_1.
     */
    private lateinit var tabRadarIconD: View
    private lateinit var tabUserIcon1: ImageView
    private lateinit var tabUserIcon2: ImageView
    /**
     * Background swaps between the black drawable when the tab is selected and the tab-bar
     * drawable when it is not.
     */
    private lateinit var tab_icon_1_bg: View
    private lateinit var tab_icon_2_bg: View
    private lateinit var tab_text_1: TextView
    private lateinit var tab_text_2: TextView
    private lateinit var tab_text_3: TextView
    private lateinit var tab_text_4: TextView

    private lateinit var tabAnimation1: ValueAnimator
    private lateinit var tabAnimation2: ValueAnimator
    /**
     * Spins the radar dial; runs on radar selection only while radarScroll is false.
     */
    private lateinit var tabAnimation3_1: ValueAnimator

    private lateinit var tabAnimation4: ValueAnimator

    /**
     * Morphs the radar icon over the range 0..3. It reads its direction from radarScroll on every
     * frame, so the same animator serves both directions.
     */
    private lateinit var tabAnimation3_2: ValueAnimator

    private var mTabHost: FragmentTabHost? = null
    /**
     * Only the size of this array is read here: it sets how many times onCreate's tab loop runs.
     */
    private val mTabIcon = arrayOf(
        R.mipmap.nav_icon_home_sel,
        R.mipmap.nav_spike_icon,
        R.mipmap.nav_icon_rader_nor,
        R.mipmap.nav_icon_user_sel
    )

    /**
     * Tab tags. The tab-change listener, the indicator click handler and currentTab all compare
     * against these exact strings, so a renamed tag must be changed in every when branch.
     */
    private val mTabTexts = arrayOf("home", "spike", "radar", "user")
    private val mTabImageView = ArrayList<ImageView>()

    /**
     * Tag of the tab that was selected before the current change. It starts as home to match tab
     * 0, so the first switch restores the home tab's unselected look.
     */
    private var currentTab = "home"
    private lateinit var noticeAnimator: ObjectAnimator
    /**
     * Slide the radar-log banner in and out as the channel list scrolls.
     */
    private lateinit var radarLogShowAnimation: ValueAnimator
    private lateinit var radarLogHideAnimation: ValueAnimator

    private var expand_List_view: RecyclerView? = null

    private var channelAdapter: RadarChannelAdapter? = null
    var mDrawer: DrawerLayout? = null
    private var mRlMenu: LinearLayout? = null
    private var mLlContentMain: LinearLayout? = null
    private var mTabContent:FrameLayout?=null
    private var radarLog: RelativeLayout? = null
    private var radarLogTime: TextView? = null
    private var radarLogContent:TextView? = null
    /**
     * Banner translationY captured when either slide animation starts, so an interrupted slide
     * continues from the banner's real position instead of jumping.
     */
    private var radarLogPosition:Float = 0f

    /**
     * True while the banner is shown or sliding in. It keeps each scroll event from restarting an
     * animation that is already heading the same way.
     */
    private var radarLogShow:Boolean = true
    /**
     * Last value received with RADAR_SCROLL_STATUS. It picks which radar animation runs on
     * selection and which way tabAnimation3_2 morphs.
     */
    private var radarScroll:Boolean = false

    /**
     * Wires up the tabs, the drawer, the channel list and the log banner. It then schedules the
     * notice fetch for 5 seconds later and the spike tip for 150 ms later.
     */
    @SuppressLint("ResourceType", "CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mTabHost = findViewById(R.id.tv_tab_host)
        // setup must come before the tabs are added below.
        mTabHost?.setup(this, supportFragmentManager, R.id.tabcontent)

        mTabHost?.currentTab = 0
        mDrawer = findViewById(R.id.drawer_layout)
        // Locked closed at start; the tab-change listener unlocks the drawer only while the radar
        // tab is selected.
        mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mLlContentMain = findViewById(R.id.ll_content_main)
        mRlMenu = findViewById(R.id.rl_menu)
        // Each pass inflates the indicator for tab i, binds its views and builds its animator,
        // then adds the tab. Index 2 takes the else branch and gets layout item 3, the only layout
        // with icon_3, icon_4 and tab_icon_3_d.
        for (i in mTabIcon.indices) {

            val view: View = when (i) {
                0 -> View.inflate(this, R.layout.tab_layout_item_1, null)
                1 -> View.inflate(this, R.layout.tab_layout_item_2, null)
                3 -> View.inflate(this, R.layout.tab_layout_item_4, null)
                else -> View.inflate(this, R.layout.tab_layout_item_3, null)
            }
            if (i == 0) {
                tabHomeIcon1 = view.findViewById(R.id.icon_1)
                tabHomeIcon2 = view.findViewById(R.id.icon_2)
                tab_icon_1_bg = view.findViewById(R.id.tab_icon_1_bg)
                tab_text_1 = view.findViewById(R.id.tab_text)
                initTabAnimation1()
            }
            if (i==1) {
                tabShopIcon1 = view.findViewById(R.id.icon_1)
                tabShopIcon2 = view.findViewById(R.id.icon_2)
                tab_icon_2_bg = view.findViewById(R.id.tab_icon_2_bg)
                tab_text_2 = view.findViewById(R.id.tab_text)
                initTabAnimation2()

            }
            if (i==2) {
                tabRadarIcon1 = view.findViewById(R.id.icon_1)
                tabRadarIcon2 = view.findViewById(R.id.icon_2)
                tabRadarIcon3 = view.findViewById(R.id.icon_3)
                tabRadarIcon4 = view.findViewById(R.id.icon_4)
                tab_text_3 = view.findViewById(R.id.tab_text)
                tabRadarIconD = view.findViewById(R.id.tab_icon_3_d)
                initTabAnimation3()
            }
            if (i==3) {
                tabUserIcon1 = view.findViewById(R.id.icon_1)
                tabUserIcon2 = view.findViewById(R.id.icon_2)
                tab_text_4 = view.findViewById(R.id.tab_text)
                initTabAnimation4()
            }
            // The tag given here is the string the tab-change listener later receives.
            val tabSpec = mTabHost!!.newTabSpec(mTabTexts[i]).setIndicator(view)
            mTabHost?.apply {
                when (i) {
                    0 -> addTab(tabSpec, HomeFragment::class.java,null)
                    1 -> addTab(tabSpec, SpikeFragment::class.java,null)
                    2 -> addTab(tabSpec, RadarFragment::class.java,null)
                    3 -> addTab(tabSpec, UserHomeActivity::class.java,null)
                }
            }
        }
        // Built before the scroll listener below can start these animators.
        initRadarAnimation()

        expand_List_view = findViewById<RecyclerView?>(R.id.radar_channel_list)
        channelAdapter = RadarChannelAdapter(this)
        // Each click delivers the item as a JSON object. Items whose is_show is false only show a
        // toast and leave the selection and the drawer unchanged.
        channelAdapter?.setOnChildClickListener { it ->
            if (it.get("is_show").asBoolean) {

                channelAdapter?.let { adapter ->
                    adapter.setSelected(it.get("radar_id").asString)
                }
                // By default the payload is a single [radar_id, name] pair. The overview row with
                // radar_id "-1" sends every channel from getAllChannel(0) instead.
                var list = arrayListOf(arrayListOf<String>(it.get("radar_id").asString,it.get("name").asString))
                if (it.get("radar_id").asString == "-1") {
                    list = channelAdapter!!.getAllChannel(0)
                }
                EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL,list)
                // Closed only after the event is posted, so listeners already have the new channel
                // list.
                mDrawer?.closeDrawer(Gravity.END)
            } else {
                ToolUtil.makeToast(this@MainActivity, "限TAN会员浏览").show()
            }
        }
        expand_List_view?.adapter = channelAdapter
        expand_List_view?.layoutManager = LinearLayoutManager(this)
        // On each group toggle, collects channel_name from every group row whose expend flag is
        // true and saves the result as JSON under channel_expand. Example: with groups A and B
        // open, the saved value is ["A","B"].
        channelAdapter?.setGroupClickListener {
            val list = ArrayList<String>()
            channelAdapter?.dataList?.forEach {
                if (it.get("is_group").asBoolean) {
                    if (it.get("expend").asBoolean) {
                        list.add(it.get("channel_name").asString)
                    }
                }
            }
            PreferencesUtil.saveValue("channel_expand", Gson().toJson(list))
        }
        radarLog = findViewById(R.id.radar_log)
        // Scrolling the channel list down (dy > 0) hides the banner and scrolling up shows it, but
        // only while the banner is VISIBLE, that is, after getRadarLog found entries. The opposite
        // animation is paused first so the two do not both drive translationY.
        expand_List_view?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (radarLog!!.visibility == View.VISIBLE) {
                    if (dy < 0 && !radarLogShow) {
                        radarLogShow = true
                        if (radarLogHideAnimation.isRunning) {
                            radarLogHideAnimation.pause()
                        }
                        radarLogShowAnimation.start()
                    }
                    if (dy > 0 && radarLogShow) {
                        radarLogShow = false
                        if (radarLogShowAnimation.isRunning) {
                            radarLogShowAnimation.pause()
                        }
                        radarLogHideAnimation.start()
                    }
                }
            }
        })

        // Tapping the banner opens the full radar log list.
        radarLog!!.clickWithTrigger {
            val intent = Intent(this@MainActivity, RadarLogsActivity::class.java)
            startActivity(intent)
        }
        radarLogTime = findViewById(R.id.radar_log_time)
        radarLogContent = findViewById(R.id.radar_log_content)
        initEvent()

        // Upgrade check runs on roughly one launch in four
        val randNumber = (0..3).random()
        if (randNumber == 1) {
            ToolUtil.checkUpgrade(this)
        }
        // The notice request waits 5 seconds after creation.
        val handler = Handler()
        handler.postDelayed({
            getNotice()
        },5000)
        // The spike tip appears until the spike tab is first selected, which sets spike_tip_show.
        Handler().postDelayed({
            if (!PreferencesUtil.getBoolean("spike_tip_show")) {
                val spikeTip = findViewById<ViewGroup>(R.id.spike_tip)
                val textView = spikeTip.getChildAt(0) as TextView
                val len = textView.paint.measureText("电商秒杀搬家了！")
                // Centers the tip over the second tab. (screen width − 20dp) / 4 is one tab's
                // width, times 1.5 gives the second tab's center, and half the measured text width
                // is subtracted. Example: width 1080 and dip2px(20f) of 60 give 255 * 1.5 = 382.5,
                // so text 200 wide ends up at 282.5.
                spikeTip.translationX = (ToolUtil.mScreenWidth(this) - ToolUtil.dip2px(20f)) / 4f * 1.5f - len / 2
                spikeTip.visibility = View.VISIBLE
            }
        },150)
    }

    /**
     * Both animators start from radarLogPosition, captured in onAnimationStart. Show scales that
     * offset toward 0 (fraction 1 → 0), and hide moves linearly from it to 86dp. Example: a hidden
     * banner at 86dp is at 43dp halfway through a show.
     */
    private fun initRadarAnimation() {
        radarLogShowAnimation = ValueAnimator.ofFloat(1f,0f)
        radarLogShowAnimation.duration = 300
        radarLogShowAnimation.addUpdateListener {
            radarLog?.translationY = radarLogPosition * (it.animatedValue as Float)
        }
        radarLogShowAnimation.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                radarLogPosition = radarLog!!.translationY
            }

        })

        radarLogHideAnimation = ValueAnimator.ofFloat(0f,1f)
        radarLogHideAnimation.duration = 300
        radarLogHideAnimation.addUpdateListener {
            // Example: a hide that starts at 20dp is at 20 + 0.5 * 66 = 53dp halfway through.
            radarLog?.translationY = radarLogPosition + (it.animatedValue as Float) * (ToolUtil.dip2px(86f) - radarLogPosition)
        }
        radarLogHideAnimation.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                radarLogPosition = radarLog!!.translationY
            }

        })

    }

    /**
     * Runs for 400 ms with strong deceleration. onAnimationEnd snaps icon 1 back to the origin and
     * parks icon 2 at (22dp, −22dp), so every run starts from the same offsets.
     */
    private fun initTabAnimation1() {
        tabAnimation1 = ValueAnimator.ofFloat(0f, 1f)
        tabAnimation1.duration = 400
        tabAnimation1.interpolator = DecelerateInterpolator(3f)
        tabAnimation1.addUpdateListener {
            val value = it.animatedValue as Float
            // Icon 1 moves left and down by value * 22dp; icon 2 closes from 22dp right and up to
            // zero.
            tabHomeIcon1.translationX = -value * ToolUtil.dip2px(22f)
            tabHomeIcon1.translationY = value * ToolUtil.dip2px(22f)
            tabHomeIcon2.translationX = (1 - value) * ToolUtil.dip2px(22f)
            tabHomeIcon2.translationY = -(1 - value) * ToolUtil.dip2px(22f)
        }
        tabAnimation1.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                tabHomeIcon1.translationX = 0f
                tabHomeIcon1.translationY = 0f
                tabHomeIcon2.translationX = ToolUtil.dip2px(22f).toFloat()
                tabHomeIcon2.translationY = -ToolUtil.dip2px(22f).toFloat()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
    }

    /**
     * Same swap as the home tab but vertical only: icon 1 drops 22dp while icon 2 comes down from
     * −22dp. The end listener resets both to their resting offsets.
     */
    private fun initTabAnimation2() {
        tabAnimation2 = ValueAnimator.ofFloat(0f, 1f)
        tabAnimation2.duration = 400
        tabAnimation2.interpolator = DecelerateInterpolator(3f)
        tabAnimation2.addUpdateListener {
            val value = it.animatedValue as Float
            tabShopIcon1.translationY = value * ToolUtil.dip2px(22f)
            tabShopIcon2.translationY = -(1 - value) * ToolUtil.dip2px(22f)
        }
        tabAnimation2.addListener(object :Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                tabShopIcon1.translationY = 0f
                tabShopIcon2.translationY = -ToolUtil.dip2px(22f).toFloat()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
    }

    /**
     * Builds both radar animators. 3_1 spins the dial once and resets its rotation to 0 at the
     * end; 3_2 morphs between the dot shape and the enlarged shape.
     */
    private fun initTabAnimation3() {
        tabAnimation3_1 = ValueAnimator.ofFloat(0f, 360f)
        tabAnimation3_1.duration = 400
        tabAnimation3_1.interpolator = DecelerateInterpolator(3f)
        tabAnimation3_1.addUpdateListener {
            val value = it.animatedValue as Float
            tabRadarIconD.rotation = value
        }
        tabAnimation3_1.addListener(object :Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                tabRadarIconD.rotation = 0f
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })

        tabAnimation3_2 = ValueAnimator.ofFloat(0f, 3f)
        tabAnimation3_2.duration = 400
        tabAnimation3_2.addUpdateListener {
            val value = it.animatedValue as Float
            if (radarScroll) {
                // In the first two thirds, icon 4 grows from 4dp to 12dp tall (4 + 8 * 2 / 2) and
                // icon 2 rises 5dp. In the last third, icon 3 replaces icon 2 and scales from 0.5
                // to 1.
                if (value <= 2) {
                    tabRadarIcon4.layoutParams.height = ToolUtil.dip2px(4 + 8 * value / 2)
                    tabRadarIcon2.translationY = ToolUtil.dip2px(-5 * value / 2).toFloat()
                    // Reassigning layoutParams makes the view apply the changed height; editing
                    // the field alone does not relayout.
                    tabRadarIcon4.layoutParams = tabRadarIcon4.layoutParams
                } else {
                    tabRadarIcon3.visibility = View.VISIBLE
                    tabRadarIcon2.visibility = View.INVISIBLE
                    tabRadarIcon3.scaleX = 0.5f + 0.5f * (value - 2)
                    tabRadarIcon3.scaleY = 0.5f + 0.5f * (value - 2)
                }
            } else {
                // Reverse path. From 0 to 1, icon 3 shrinks from scale 1 to 0.5. From 1 to 3, icon
                // 2 returns, icon 4 shrinks from 12dp to 4dp and icon 2 moves from −5dp to 0.
                // Example: at value 2 the height is 12 − 8 * 1 / 2 = 8dp and icon 2 sits at
                // −2.5dp.
                if (value > 1) {
                    tabRadarIcon3.visibility = View.INVISIBLE
                    tabRadarIcon2.visibility = View.VISIBLE
                    tabRadarIcon4.layoutParams.height = ToolUtil.dip2px(12f - 8 * (value - 1) / 2)
                    tabRadarIcon2.translationY = ToolUtil.dip2px(-5f + 5 * (value - 1) / 2).toFloat()
                    tabRadarIcon4.layoutParams = tabRadarIcon4.layoutParams
                } else {
                    tabRadarIcon3.scaleX = 1 - 0.5f * value
                    tabRadarIcon3.scaleY = 1 - 0.5f * value
                }
            }
        }
        // Icon 4 narrows to 3dp only when morphing forward; the reverse end state puts it back to
        // 4dp.
        tabAnimation3_2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (radarScroll) {
                    tabRadarIcon4.layoutParams.width = ToolUtil.dip2px(3f)
                }
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

        // Forces the exact final state for the current direction, so the last frame's value cannot
        // leave a partial shape. The reverse values match those initEvent applies when leaving the
        // radar tab.
        tabAnimation3_2.addListener(object :Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                if (radarScroll) {
                    tabRadarIcon3.scaleX = 1f
                    tabRadarIcon3.scaleY = 1f
                    tabRadarIcon3.visibility = View.VISIBLE
                    tabRadarIcon2.visibility = View.INVISIBLE
                    tabRadarIcon2.translationY = ToolUtil.dip2px(-5f).toFloat()
                    tabRadarIcon4.layoutParams.height = ToolUtil.dip2px(12f)
                    tabRadarIcon4.layoutParams = tabRadarIcon4.layoutParams
                } else {
                    tabRadarIcon3.scaleX = 0.5f
                    tabRadarIcon3.scaleY = 0.5f
                    tabRadarIcon3.visibility = View.INVISIBLE
                    tabRadarIcon2.visibility = View.VISIBLE

                    tabRadarIcon2.translationY = 0f
                    tabRadarIcon4.layoutParams.height = ToolUtil.dip2px(4f)
                    tabRadarIcon4.layoutParams.width = ToolUtil.dip2px(4f)
                    tabRadarIcon4.layoutParams = tabRadarIcon4.layoutParams
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })

    }

    /**
     * User icon 2 bounces: it moves down 3dp by the midpoint and back up to 0. Example: values
     * 0.25 and 0.75 both give 0.25 / 0.5 * 3 = 1.5dp.
     */
    private fun initTabAnimation4() {
        tabAnimation4 = ValueAnimator.ofFloat(0f, 1f)
        tabAnimation4.duration = 400
        tabAnimation4.addUpdateListener {
            val value = it.animatedValue as Float
            if (value > 0.5) {
                tabUserIcon2.translationY =
                    (1 - value) / 0.5f * ToolUtil.dip2px(3f)
            } else {
                tabUserIcon2.translationY = value / 0.5f * ToolUtil.dip2px(3f)
            }
        }
        tabAnimation4.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                tabUserIcon2.translationY = 0f
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
    }

    /**
     * Prepends an overview group holding one Info with "-1" as its last field, the same value the
     * child-click handler checks for. After loading, if isAll() is true, every channel is posted
     * so listeners start with the full set. It also refreshes the log banner.
     */
    private fun getRadarChannels() {
        Api.getRadarChannelsBook().success {
            it.add(0,RadarChannelListDataItem("总览","", listOf(Info(-1,"","",
                true,true,true,"全部频道",""
                ,"-1"))))
            channelAdapter?.setData(it)
            if (channelAdapter?.isAll()!!) {
                val allChannel = channelAdapter!!.getAllChannel(0)
                EventBusUtils.post(EventCode.CHANGE_RADAR_CHANNEL,allChannel)
            }
        }.setLifecycle(this)
        getRadarLog()
    }

    /**
     * Registers the tab-change listener, the click handlers on each tab indicator and the
     * add-channel button.
     */
    private fun initEvent() {
        mTabHost?.setOnTabChangedListener {
            if (it == "radar") {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else {
                mDrawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            // Restores the outgoing tab's unselected colors. For radar it also snaps the morph
            // back to the dot state, whatever radarScroll holds.
            when(currentTab) {
                "home" -> {
                    tab_icon_1_bg.setBackgroundResource(R.drawable.radio_22_bg_tabbar)
                    tab_text_1.setTextColor(getColor(R.color.TabbarColor))
                }
                "spike" -> {
                    tab_icon_2_bg.setBackgroundResource(R.drawable.radio_22_bg_tabbar)
                    tab_text_2.setTextColor(getColor(R.color.TabbarColor))
                }
                "radar" -> {
                    tabRadarIcon3.scaleX = 0.5f
                    tabRadarIcon3.scaleY = 0.5f
                    tabRadarIcon3.visibility = View.INVISIBLE
                    tabRadarIcon2.visibility = View.VISIBLE
                    tabRadarIcon2.translationY = 0f
                    tabRadarIcon4.layoutParams.height = ToolUtil.dip2px(4f)
                    tabRadarIcon4.layoutParams.width = ToolUtil.dip2px(4f)
                    tabRadarIcon4.layoutParams = tabRadarIcon4.layoutParams
                    tabRadarIcon1.imageTintList = getColorStateList(R.color.TabbarColor)
                    tabRadarIcon2.imageTintList = getColorStateList(R.color.TabbarColor)
                    tabRadarIcon4.setBackgroundResource(R.drawable.tab_icon_3_un)
                    tab_text_3.setTextColor(getColor(R.color.TabbarColor))
                }
                "user" -> {
                    tabUserIcon1.imageTintList = getColorStateList(R.color.TabbarColor)
                    tabUserIcon2.imageTintList = getColorStateList(R.color.TabbarColor)
                    tab_text_4.setTextColor(getColor(R.color.TabbarColor))
                }
            }
            // Styles the incoming tab in black and starts its animation.
            when(it) {
                "home" -> {
                    tab_icon_1_bg.setBackgroundResource(R.drawable.radio_22_bg_black)
                    tab_text_1.setTextColor(getColor(R.color.RealBlackColor))
                    tabAnimation1.start()
                }
                "spike" -> {
                    // The first spike selection hides the pending tip and records spike_tip_show,
                    // so onCreate no longer shows the tip.
                    if (!PreferencesUtil.getBoolean("spike_tip_show")) {
                        val spikeTip = findViewById<ViewGroup>(R.id.spike_tip)
                        spikeTip.visibility = View.GONE
                    }
                    PreferencesUtil.saveValue("spike_tip_show", true)
                    tab_icon_2_bg.setBackgroundResource(R.drawable.radio_22_bg_black)
                    tab_text_2.setTextColor(getColor(R.color.RealBlackColor))
                    tabAnimation2.start()
                }
                "radar" -> {
                    tabRadarIcon1.imageTintList = getColorStateList(R.color.RealBlackColor)
                    tabRadarIcon2.imageTintList = getColorStateList(R.color.RealBlackColor)
                    tabRadarIcon4.setBackgroundResource(R.drawable.tab_icon_3)
                    tab_text_3.setTextColor(getColor(R.color.RealBlackColor))
                    // When radarScroll is true, morphs to the enlarged shape instead of spinning
                    // the dial.
                    if (radarScroll) {
                        tabAnimation3_2.start()
                    } else {
                        tabAnimation3_1.start()
                    }
                }
                "user" -> {
                    tabUserIcon1.imageTintList = getColorStateList(R.color.RealBlackColor)
                    tabUserIcon2.imageTintList = getColorStateList(R.color.RealBlackColor)
                    tab_text_4.setTextColor(getColor(R.color.RealBlackColor))
                    tabAnimation4.start()
                }
            }
            // Must stay the last step, since the restore block above reads the old value.
            currentTab = it
        }
        val tabWidget = mTabHost?.tabWidget
        tabWidget?.let {
            // Each indicator click maps its position to a tag. Re-tapping the tab that is already
            // selected also posts HOME_TAB_CLICK with that tag before the selection call.
            for ((i,view) in it.children.withIndex()) {
                view.clickWithTrigger {
                    val tab = when (i) {
                        0 -> "home"
                        1 -> "spike"
                        2 -> "radar"
                        3 -> "user"
                        else -> "home"
                    }
                    if (mTabHost?.currentTabTag == tab) EventBusUtils.post(EventCode.HOME_TAB_CLICK, tab)
                    mTabHost?.setCurrentTabByTag(tab)
                }
            }
        }
        // Opens channel management with request code 1.
        findViewById<Button>(R.id.radar_add_channel).clickWithTrigger {
            val intent = Intent(this@MainActivity,ChannelActivity::class.java)
            startActivityForResult(intent,1)
        }
    }

    /**
     * Back only closes the end drawer when it is open; super.onBackPressed is not called in either
     * case.
     */
    override fun onBackPressed() {
        if (mDrawer?.isDrawerOpen(Gravity.END)!!) {
            mDrawer?.closeDrawer(Gravity.END)
        }
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }


    /**
     * Runs on the main thread. CHANNEL_LIST_CHANGE reloads channels and the log.
     * RADAR_SCROLL_STATUS restarts tabAnimation3_2 only when the Boolean differs from radarScroll,
     * so a repeated value does nothing, and the new value sets the morph direction.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANNEL_LIST_CHANGE) {
            getRadarChannels()
        }
        if (event.code == EventCode.RADAR_SCROLL_STATUS) {
            if (event.data as Boolean != radarScroll) {
                radarScroll = event.data as Boolean
                tabAnimation3_2.start()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun getNotice() {
        // Requests the app_notice entry and hands the response to NoticeCallback.
        HttpHelps.get().getJsonObject("/user/customize", hashMapOf("key" to "app_notice")).success(
            NoticeCallback(this)
        )
    }

    private fun getRadarLog() {
        // Requests the first page of 10 log entries and shows only the first one's edit_time and
        // content. An empty data array hides the banner, which also stops the scroll listener from
        // animating it.
        HttpHelps.get().getJsonObject("/radar/monitor/log", hashMapOf("page_num" to "1", "page_size" to "10")).success {
            if (it["data"].asJsonArray.size() > 0) {
                radarLog!!.visibility = View.VISIBLE
                radarLogTime!!.text = it["data"].asJsonArray.first().asJsonObject["edit_time"].asString
                radarLogContent!!.text = it["data"].asJsonArray.first().asJsonObject["content"].asString
            } else {
                radarLog!!.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // User info is requested again each time the activity returns to the foreground.
        Api.getUserInfo()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A relaunch carrying publish=true selects the home tab, which runs the tab-change
        // listener if another tab was showing, and posts CHANGE_TAN_HOME.
        if (intent?.getBooleanExtra("publish",false) == true) {
            mTabHost?.currentTab = 0
            EventBusUtils.post(EventCode.CHANGE_TAN_HOME)
        }
    }
}

/*
 * Shows a paged list of entries fetched from /radar/shield, 20 items per page, adding a page each
 * time the user pulls to load more. onCreate wires the list and adapter, starts the first load,
 * and registers the back, search and load-more handlers. loadData fetches the current page and
 * advances the shared page counter after a successful load. When the search screen returns OK, the
 * list is reloaded from page 1, and this activity reports OK to its own caller.
 */
package com.example.tanhuos.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.ShieldListData
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ShieldListActivity : BaseActivity() {
    private lateinit var searchIcon: View
    private lateinit var mRefreshLayout: SmartRefreshLayout
    /**
     * Next page to request, starting at 1; it moves forward only after a successful load and goes
     * back to 1 when the search screen reports a change.
     */
    private var page: Int = 1
    private var listAdapter:ShieldListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shield_list)
        searchIcon = findViewById(R.id.shield_search_icon)
        listAdapter = ShieldListAdapter(this)
        findViewById<RecyclerView>(R.id.shield_list_view).apply {
            layoutManager = LinearLayoutManager(this@ShieldListActivity)
            adapter = listAdapter
        }
        loadData()

        findViewById<ImageView>(R.id.shield_list_back).clickWithTrigger {
            finish()
        }
        searchIcon.clickWithTrigger{
            startActivityForResult(Intent(this,ShieldSearchActivity::class.java),0)
        }
        mRefreshLayout = findViewById(R.id.shield_container)
        mRefreshLayout.setOnLoadMoreListener {
            loadData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code is accepted, since only the result code is checked. Sending OK with
        // result=true tells whoever opened this screen that the list changed.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK,Intent().apply {
                putExtra("result",true)
            })
            listAdapter?.refresh()
            page = 1
            loadData()
        }
    }

    private fun loadData(){
        HttpHelps.get().get_json("/radar/shield", hashMapOf("page_num" to page.toString(),"page_size" to "20"))
            .success {
                mRefreshLayout.finishLoadMore(true)
                try {
                    val data = Gson().fromJson<ShieldListData>(it, ShieldListData::class.java)
                    listAdapter?.addData(data.result)
                    // The empty state appears only when the first page comes back empty; an empty
                    // later page keeps the list and search icon visible.
                    if(page == 1 && data.result.size == 0){
                        findViewById<View>(R.id.shield_no_data).visibility = View.VISIBLE
                        searchIcon.visibility = View.GONE
                    }else{
                        findViewById<View>(R.id.shield_no_data).visibility = View.GONE
                        searchIcon.visibility = View.VISIBLE
                    }
                    page++
                    // A short page means there is nothing more to load
                    mRefreshLayout.setEnableLoadMore(data.result.size >= 20)

                }catch (e:Exception){
                }
            }
            .error {
                // The page counter is left unchanged here, so the next load-more asks for the same
                // page again.
                mRefreshLayout.finishLoadMore(false)
            }
            .setLifecycle(this)
    }

    companion object {
        /**
         * This is a separate value from Activity.RESULT_OK, which is the code this activity both
         * checks and sends.
         */
        const val RESULT_OK = 1001
    }

    fun setNoData() {
        findViewById<View>(R.id.shield_no_data).visibility = View.VISIBLE
        searchIcon.visibility = View.GONE
    }
}

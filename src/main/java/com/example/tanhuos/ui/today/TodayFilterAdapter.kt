/*
 * Shows the shared product list as a grid of tiles whose selection marks products to filter out,
 * and saves that selection. The selection lives in each product's JsonObject "selected" flag
 * inside TodayListActivity.productList, which this adapter reads and changes directly. A tap works
 * out the new selection and applies a ten-item cap when the stored user_level is 0. It then writes
 * two cache entries and tells the hosting activity through setResult and changeDeleteStatus.
 */
package com.example.tanhuos.ui.today

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus

/**
 * Holds the activity type, not a plain Context, because clicks call its setResult and
 * changeDeleteStatus.
 */
class TodayFilterAdapter(private val context: TodayFilterProductActivity): RecyclerView.Adapter<TodayFilterAdapter.ViewHolder>() {
    /**
     * Same list object as TodayListActivity.productList; each element must be a JSON object with
     * string id, name and img_url and a boolean selected, because bind and click read them without
     * null checks.
     */
    private val listData = TodayListActivity.productList
    /**
     * Built on the first capped tap and reused afterwards, so its content view and button listener
     * are set up only once.
     */
    private var memberTipDialog: DialogPlus? = null

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: PrettyImageView = mView.findViewById(R.id.item_image)
        val titleView: TextView = mView.findViewById(R.id.item_title)
        val selectIcon: View = mView.findViewById(R.id.item_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.today_filter_product, parent, false)
        return ViewHolder(view)
    }

    /**
     * The dialog content spans the full screen height, and the info box is pushed down by half the
     * screen height minus 60dp.
     */
    private fun showDialog() {
        if (memberTipDialog == null) {
            val tipView = LayoutInflater.from(context).inflate(R.layout.today_member_tip, null, false)
            memberTipDialog = DialogPlus.newDialog(context)
                    .setContentHolder(com.orhanobut.dialogplus.ViewHolder(tipView))
                    .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
                    .setContentBackgroundResource(R.color.transparent)
                    .setContentHeight(ToolUtil.mScreenHeight(context).toInt())
                    .create()

            tipView.findViewById<TextView>(R.id.tip_description).text = "非会员仅支持屏蔽10件商品"

            (tipView.findViewById<View>(R.id.info_content).getLayoutParams() as ConstraintLayout.LayoutParams)
                    .setMargins(0, (ToolUtil.mScreenHeight(context)/2 - ToolUtil.dip2px(60f)).toInt(), 0, 0)

            tipView.findViewById<TextView>(R.id.buy_member_btn).clickWithTrigger {
                context.startActivity(Intent(context, BuyActivity::class.java))
            }
        }

        memberTipDialog?.show()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleView.text = listData[position].asJsonObject.get("name").asString
        Glide.with(context)
                .load(listData[position].asJsonObject.get("img_url").asString)
                .into(holder.imageView)

        // INVISIBLE rather than GONE keeps the tile layout the same in both states.
        if (listData[position].asJsonObject.get("selected").asBoolean) {
            holder.selectIcon.visibility = View.VISIBLE
            holder.titleView.setTextColor(context.getColor(R.color.RedColor))
        } else {
            holder.selectIcon.visibility = View.INVISIBLE
            holder.titleView.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
        }

        holder.itemView.clickWithTrigger {
            // Collects the currently selected ids, then applies this tap's toggle, so the set's
            // size is the count the selection would have after the tap.
            val filterShoesSet = HashMap<String, Boolean>()
            listData.forEach {
                if (it.asJsonObject.get("selected").asBoolean) {
                    filterShoesSet[it.asJsonObject.get("id").asString] = true
                }
            }
            if (listData[position].asJsonObject.get("selected").asBoolean)
                filterShoesSet.remove(listData[position].asJsonObject.get("id").asString)
            else
                filterShoesSet[listData[position].asJsonObject.get("id").asString] = true

            // Example: with 10 selected, tapping an unselected tile gives 11, so a user whose
            // stored user_level is 0 sees the dialog and the flag stays unchanged.
            if (filterShoesSet.count() > 10 && PreferencesUtil.getFloat("user_level") == 0f) {
                showDialog()
            } else {
                // Flips the flag on the shared object itself; the loop below then copies every
                // selected product into the saved list, storing img_url under the key url.
                listData[position].asJsonObject.addProperty("selected", !listData[position].asJsonObject.get("selected").asBoolean)

                val shoesListArr = ArrayList<JsonObject>()
                listData.forEach {
                    if (it.asJsonObject.get("selected").asBoolean) {
                        filterShoesSet[it.asJsonObject.get("id").asString] = true
                        val shoes = JsonObject().apply {
                            this.addProperty("id", it.asJsonObject.get("id").asString)
                            this.addProperty("name", it.asJsonObject.get("name").asString)
                            this.addProperty("url", it.asJsonObject.get("img_url").asString)
                        }
                        shoesListArr.add(shoes)
                    }
                }

                // Only this tile is redrawn; the activity sets changeDuration to 0, so the swap
                // shows at once.
                notifyItemChanged(position)

                // Ids are stored as one comma-joined string that the activity splits again; an
                // empty selection stores an empty string, which hides the delete button.
                PreferencesUtilCache.saveValue("today_filter_shoes", filterShoesSet.keys.joinToString(","))
                PreferencesUtilCache.saveValue("today_filter_shoes_list", Gson().toJson(shoesListArr))

                // changeDeleteStatus reads the value just saved, so it must run after the saves.
                context.setResult(2)
                context.changeDeleteStatus()
            }
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}

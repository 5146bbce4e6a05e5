/*
 * Gson fills this list subclass from the booked channel groups array.
 */
package com.example.tanhuos.api.model

data class RadarChannelListDataItem(val channel_name: String, val img_url: String, val infos: List<Info>)

class RadarChannelListData : ArrayList<RadarChannelListDataItem>()

package com.example.tanhuos.api.model

/** num and is_hot are numeric strings. */
data class CalendarItemData(
    val goods_code: String,
    val goods_name: String,
    val img_url: String,
    val price: String,
    val currency_unit: String,
    val num: String,
    val is_hot: String
)

/** One map per day, keyed by "yyyy-MM-dd". */
class CalendarData : ArrayList<Map<String, List<CalendarItemData>>>()

package com.example.tanhuos.api.model

/** One radar channel; label is JSON text {"name","color"} or null. */
data class Info(
    val area_id: Int,
    val img_url: String,
    val introduction: String,
    val is_book: Boolean,
    val is_click: Boolean,
    val is_show: Boolean,
    val name: String,
    val label: String?,
    val radar_id: String
)

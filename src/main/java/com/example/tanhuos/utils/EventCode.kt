/*
 * Integer codes carried in EventMessage.code; subscribers compare against them, so each value must
 * stay unique.
 */
package com.example.tanhuos.utils

object EventCode {
    /** data: list of [radar_id, name] pairs */
    const val CHANGE_RADAR_CHANNEL = 1
    const val CHANNEL_LIST_CHANGE = 2
    /** data: Boolean, the radar list is scrolled away from the top */
    const val RADAR_SCROLL_STATUS = 3
    const val CHANGE_TAN_HOME = 4
    /** data: the tag of the tab tapped again */
    const val HOME_TAB_CLICK = 5
}

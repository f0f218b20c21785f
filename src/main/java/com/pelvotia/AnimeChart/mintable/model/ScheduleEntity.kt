package com.pelvotia.AnimeChart.mintable.model

import com.pelvotia.AnimeChart.Classes.AnimeModel

/**
 * One entry of the timetable. scheduleDay is the column (0 = first day given to initTable);
 * startTime and endTime are 24-hour "HH:mm" or "H:m"; the colours are "#rrggbb".
 */
class ScheduleEntity(
    val id: Int,
    val originId: Int,
    val scheduleName: String,
    val roomInfo: String,
    val scheduleDay: Int,
    val startTime: String,
    val endTime: String,
    val backgroundColor: String,
    val textColor: String,
    val animeModel: AnimeModel
)

package com.pelvotia.AnimeChart.Models

import com.pelvotia.AnimeChart.Classes.AnimeModel

/**
 * Same shape as ScheduleJsonModel; the season, later and top lists all parse into it.
 */
data class SeasonsJsonModel(
    var data: ArrayList<AnimeModel>
)

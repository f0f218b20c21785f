package com.pelvotia.AnimeChart.Models

import com.pelvotia.AnimeChart.Classes.AnimeModel

/**
 * Gson fills data from the JSON array under key "data", one AnimeModel per schedule entry.
 */
data class ScheduleJsonModel(
    var data: ArrayList<AnimeModel>
)

package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.ScheduleJsonModel

class GetCalendarCallback(
    onResult: (ArrayList<AnimeModel>?) -> Unit
) : BodyCallback<ScheduleJsonModel, ArrayList<AnimeModel>>(onResult, { it.data })

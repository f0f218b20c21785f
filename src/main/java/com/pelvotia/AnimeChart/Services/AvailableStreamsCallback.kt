package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.watchArray
import com.pelvotia.AnimeChart.Models.watchModel

class AvailableStreamsCallback(
    onResult: (ArrayList<watchModel>?) -> Unit
) : BodyCallback<watchArray, ArrayList<watchModel>>(onResult, { it.data })

package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.TV

class RecCallback(
    onResult: (ArrayList<AnimeModel>?) -> Unit
) : BodyCallback<TV, ArrayList<AnimeModel>>(onResult, { it.anime })

package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.SeasonsJsonModel
import retrofit2.Callback

/**
 * Handles its chart's reply as TopMoviesCallback does: the list of a 200 reply when it is not empty,
 * null when the request fails.
 */
class TopAiringMoviesCallback(
    onResult: (ArrayList<AnimeModel>?) -> Unit
) : Callback<SeasonsJsonModel> by TopMoviesCallback(onResult)

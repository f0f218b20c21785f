/*
 * Gson fills anime from the JSON object's "tv" array.
 */
package com.pelvotia.AnimeChart.Classes

import com.google.gson.annotations.SerializedName

data class TV(
    @SerializedName("tv") var anime: ArrayList<AnimeModel>
)

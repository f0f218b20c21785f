package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

/**
 * One show as the server sends it. Gson fills the fields by name; a key the server leaves out
 * stays null, so only the nullable fields may be missing from a reply.
 */
data class AnimeModel(
    var mal_id: Int,
    var title: String,
    var title_japanese: String?,
    var type: String,
    var source: String?,
    var episodes: String?,
    var status: String?,
    var duration: String,
    var rating: String?,
    var score: String?,
    var rank: Int?,
    var year: Int?,
    var synopsis: String?,
    var aired: Aired,
    var images: Images,
    var broadcast: Broadcast,
    var genres: ArrayList<genresModel>,
    var studios: ArrayList<producersModel>?
) : Serializable

package com.pelvotia.AnimeChart.Models

/**
 * episodesList stays null when the reply has no "episodesList" key.
 */
data class EpisodesModelArray(
    var episodesList: ArrayList<episodes>?
)

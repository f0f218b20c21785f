package com.pelvotia.AnimeChart.Models

/**
 * episode_id is the episode number as text; animeName is the title of the anime it belongs to.
 */
data class episodes(
    var episode_id: String,
    var title: String,
    var animeName: String
)

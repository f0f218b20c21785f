package com.pelvotia.AnimeChart.Models

/**
 * One entry of an episode's thumbnail list.
 */
data class rssThumb(
    var url: String
)

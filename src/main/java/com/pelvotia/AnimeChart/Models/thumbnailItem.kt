package com.pelvotia.AnimeChart.Models

/**
 * The single thumbnail of a news item.
 */
data class thumbnailItem(
    var url: String
)

package com.pelvotia.AnimeChart.Models

/**
 * The banner: image_url is the picture shown, url the page it opens.
 */
data class affilatesModel(
    var image_url: String,
    var url: String
)

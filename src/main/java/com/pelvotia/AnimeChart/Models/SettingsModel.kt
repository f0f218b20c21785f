package com.pelvotia.AnimeChart.Models

/**
 * image is a drawable resource id; title is both the label and the key the click handler routes on.
 */
data class SettingsModel(
    var image: Int,
    var title: String
)

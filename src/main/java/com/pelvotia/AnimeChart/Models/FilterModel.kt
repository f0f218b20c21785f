package com.pelvotia.AnimeChart.Models

/**
 * A data class, so two chips with the same name and premium flag are equal.
 */
data class FilterModel(
    var filterName: String,
    var isPremium: Boolean
)

package com.pelvotia.AnimeChart.Models

/**
 * One line of the premium benefits list.
 */
data class PremiumModel(
    var desc: String
)

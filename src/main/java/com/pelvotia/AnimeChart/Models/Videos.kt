package com.pelvotia.AnimeChart.Models

/**
 * promoList stays null when the reply has no "promoList" key.
 */
data class Videos(
    var promoList: ArrayList<promo>?
)

package com.pelvotia.AnimeChart.Models

/**
 * The news channel: same shape as rssArray, but its items are newsModel.
 */
data class channelNews(
    var item: ArrayList<newsModel>
)

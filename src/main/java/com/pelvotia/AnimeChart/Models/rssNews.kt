package com.pelvotia.AnimeChart.Models

/**
 * Same shape as rss, but it holds channelNews instead of rssArray.
 */
data class rssNews(
    var rss: channelNews
) {
}

/*
 * Holds one item: a list of rssThumb and seven String fields, including episodeNumber and
 * duration.
 */
package com.pelvotia.AnimeChart.Models

data class rssModel(
    var thumbnail: List<rssThumb>,
    var seriesTitle: String,
    var episodeNumber: String,
    var duration: String,
    var title: String,
    var link: String,
    var description: String,
    var pubDate: String
) {
}

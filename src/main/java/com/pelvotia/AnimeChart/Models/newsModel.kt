/*
 * Holds one news entry: a thumbnailItem, title, publication date string and link.
 */
package com.pelvotia.AnimeChart.Models

data class newsModel(
    var thumbnail: thumbnailItem,
    var title: String,
    var pubDate: String,
    var link: String
)

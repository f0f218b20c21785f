/*
 * Holds the mutable ArrayList of rssModel entries that rss wraps.
 */
package com.pelvotia.AnimeChart.Models

data class rssArray(
    var item: ArrayList<rssModel>
) {
}

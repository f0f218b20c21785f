/*
 * Wraps a single rssArray, whose item list holds the rssModel entries.
 */
package com.pelvotia.AnimeChart.Models

data class rss(
    var rss: rssArray
) {
}

/*
 * Holds a promo's title plus its image and video URLs as plain strings.
 */
package com.pelvotia.AnimeChart.Models

data class promo(
    var title: String,
    var image_url: String,
    var video_url: String
) {
}

/*
 * Holds one entry's name, url and icon, each stored as a String.
 */
package com.pelvotia.AnimeChart.Models

data class watchModel(
    var name: String,
    var url: String,
    var icon: String,
) {

}

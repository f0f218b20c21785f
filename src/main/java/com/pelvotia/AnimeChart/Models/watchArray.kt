/*
 * Wraps a mutable ArrayList of watchModel entries under the field data.
 */
package com.pelvotia.AnimeChart.Models

data class watchArray(
    var data: ArrayList<watchModel>
)

/*
 * Mutable, serializable record holding four string fields: mal_id, type, name and url.
 */
package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

data class genresModel (
    var mal_id: String,
    var type: String,
    var name: String,
    var url: String
) : Serializable

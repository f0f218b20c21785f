package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

/**
 * from is the first airing in UTC as "yyyy-MM-dd'T'HH:mm:ss"; string is the readable range.
 */
data class Aired(
    var from: String?,
    var string: String?
) : Serializable

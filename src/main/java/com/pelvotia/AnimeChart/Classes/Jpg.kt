package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

data class Jpg(
    var image_url: String
) : Serializable

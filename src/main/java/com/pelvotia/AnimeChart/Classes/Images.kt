package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

data class Images(
    var jpg: Jpg?
) : Serializable

package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

// 제작사 또는 배급사 모델
data class producersModel(
    var mal_id: String,
    var type: String,
    var name: String,
    var url: String
) : Serializable

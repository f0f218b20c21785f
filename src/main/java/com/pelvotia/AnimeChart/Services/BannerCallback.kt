package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.affilatesModel

class BannerCallback(
    onResult: (affilatesModel?) -> Unit
) : BodyCallback<affilatesModel, affilatesModel>(onResult, { it })

package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.rss
import com.pelvotia.AnimeChart.Models.rssModel

class RssCallback(
    onResult: (ArrayList<rssModel>?) -> Unit
) : BodyCallback<rss, ArrayList<rssModel>>(onResult, { it.rss.item })

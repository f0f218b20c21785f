package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.newsModel
import com.pelvotia.AnimeChart.Models.rssNews

class NewsCallback(
    onResult: (ArrayList<newsModel>?) -> Unit
) : BodyCallback<rssNews, ArrayList<newsModel>>(onResult, { it.rss.item })

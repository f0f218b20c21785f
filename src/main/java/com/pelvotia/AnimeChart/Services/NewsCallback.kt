package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.newsModel
import com.pelvotia.AnimeChart.Models.rssNews
import retrofit2.Call
import retrofit2.Callback

class NewsCallback(
    private val onResult: (ArrayList<newsModel>?) -> Unit
) : Callback<rssNews> {
    override fun onResponse(
        call: Call<rssNews>,
        response: retrofit2.Response<rssNews>
    ) {
        // A 200 reply hands on its list, even an empty one, so the caller can stop loading;
        // any other reply calls nothing.
        if (response.code()==200 && response.body()!=null){
            val body=response.body()!!
            onResult(body.rss.item)
        }
    }

    /**
     * Null means the request failed, never an empty list.
     */
    override fun onFailure(call: Call<rssNews>, t: Throwable) {
        onResult(null)
    }
}

package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.rss
import com.pelvotia.AnimeChart.Models.rssModel
import retrofit2.Call
import retrofit2.Callback

class RssCallback(
    private val onResult: (ArrayList<rssModel>?) -> Unit
) : Callback<rss> {
    override fun onResponse(
        call: Call<rss>,
        response: retrofit2.Response<rss>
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
    override fun onFailure(call: Call<rss>, t: Throwable) {
        onResult(null)
    }
}

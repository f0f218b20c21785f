package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.watchArray
import com.pelvotia.AnimeChart.Models.watchModel
import retrofit2.Call
import retrofit2.Callback

class AvailableStreamsCallback(
    private val onResult: (ArrayList<watchModel>?) -> Unit
) : Callback<watchArray> {
    override fun onResponse(
        call: Call<watchArray>,
        response: retrofit2.Response<watchArray>
    ) {
        // A 200 reply hands on its list, even an empty one, so the caller can stop loading;
        // any other reply calls nothing.
        if (response.code()==200 && response.body()!=null){
            val body=response.body()!!
            onResult(body.data)
        }
    }

    /**
     * Null means the request failed, never an empty list.
     */
    override fun onFailure(call: Call<watchArray>, t: Throwable) {
        onResult(null)
    }
}

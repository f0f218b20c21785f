package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.TV
import retrofit2.Call
import retrofit2.Callback

class RecCallback(
    private val onResult: (ArrayList<AnimeModel>?) -> Unit
) : Callback<TV> {
    override fun onResponse(
        call: Call<TV>,
        response: retrofit2.Response<TV>
    ) {
        // A 200 reply hands on its list, even an empty one, so the caller can stop loading;
        // any other reply calls nothing.
        if (response.code()==200 && response.body()!=null){
            val body=response.body()!!
            onResult(body.anime)
        }
    }

    /**
     * Null means the request failed, never an empty list.
     */
    override fun onFailure(call: Call<TV>, t: Throwable) {
        onResult(null)
    }
}

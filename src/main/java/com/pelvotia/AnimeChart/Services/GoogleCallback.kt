package com.pelvotia.AnimeChart.Services

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback

class GoogleCallback(
    private val onResults: (String) -> Unit
) : Callback<ResponseBody?> {
    override fun onResponse(
        call: Call<ResponseBody?>,
        response: retrofit2.Response<ResponseBody?>
    ) {
        // string() reads and consumes the whole body, so it can be read only once. An error status
        // has no body and, as a failure, gives no result.
        response.body()?.let { onResults(it.string()) }
    }

    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {

    }
}

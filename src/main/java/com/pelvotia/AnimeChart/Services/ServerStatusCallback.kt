package com.pelvotia.AnimeChart.Services

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback

class ServerStatusCallback(
    private val onResults: (Int?) -> Unit
) : Callback<ResponseBody> {
    override fun onResponse(
        call: Call<ResponseBody>,
        response: retrofit2.Response<ResponseBody>
    ) {
        // Any reply, whatever its status code, means the server is reachable.
        onResults(response.code())
    }

    /**
     * Null means the server could not be reached at all.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        onResults(null)
    }
}

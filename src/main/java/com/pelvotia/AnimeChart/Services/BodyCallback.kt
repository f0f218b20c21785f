package com.pelvotia.AnimeChart.Services

import retrofit2.Call
import retrofit2.Callback

/**
 * A 200 reply with a body hands on what [extract] takes from it (a list even when empty, so the
 * caller can stop loading); any other reply calls nothing. Null means the request failed.
 */
open class BodyCallback<B, T>(
    private val onResult: (T?) -> Unit,
    private val extract: (B) -> T?
) : Callback<B> {
    override fun onResponse(call: Call<B>, response: retrofit2.Response<B>) {
        if (response.code()==200 && response.body()!=null){
            onResult(extract(response.body()!!))
        }
    }

    override fun onFailure(call: Call<B>, t: Throwable) {
        onResult(null)
    }
}

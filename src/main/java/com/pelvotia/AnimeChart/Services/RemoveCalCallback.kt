/*
 * Hands the result of a Retrofit call returning CustomResponseBody to onResult: the parsed body on
 * a 200 response, or null when the request itself fails.
 */
package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.CustomResponseBody
import retrofit2.Call
import retrofit2.Callback

class RemoveCalCallback(
    private val onResult: (CustomResponseBody?) -> Unit
) : Callback<CustomResponseBody> {
    override fun onResponse(
        call: Call<CustomResponseBody>,
        response: retrofit2.Response<CustomResponseBody>
    ) {
        if (response.code()==200){
            val body=response.body()!!
            // Only a body whose error flag is false is passed on.
            if (body!=null && !body.error){
                onResult(body)
            }
        }
    }

    override fun onFailure(call: Call<CustomResponseBody>, t: Throwable) {
        onResult(null)
    }
}

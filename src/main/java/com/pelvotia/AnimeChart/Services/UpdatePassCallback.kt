/*
 * Turns a 200 response's text body into true or false for onResult, and gives null for any other
 * status or a failed request.
 */
package com.pelvotia.AnimeChart.Services

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback

class UpdatePassCallback(
    private val onResult: (Boolean?) -> Unit
) : Callback<ResponseBody?> {
    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        onResult(null)
    }

    override fun onResponse(
        call: Call<ResponseBody?>,
        response: retrofit2.Response<ResponseBody?>
    ) {
        if (response.code()==200){
            val body=response.body()!!
            // Any casing of "true", such as "TRUE", counts as true, and every other text counts as
            // false.
            val accepted=body.string().toBoolean()
            if (accepted){
                onResult(true)
            }else{
                onResult(false)
            }
        }else{
            onResult(null)
        }
    }
}

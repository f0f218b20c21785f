package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.CustomResponseBody
import retrofit2.Call
import retrofit2.Callback

class AddCalendarCallback(
    private val onResult: (Boolean?) -> Unit
) : Callback<CustomResponseBody> {
    override fun onFailure(call: Call<CustomResponseBody>, t: Throwable) {
        onResult(null)
    }

    override fun onResponse(
        call: Call<CustomResponseBody>,
        response: retrofit2.Response<CustomResponseBody>
    ) {
        if (response.code()==200 && response.body()!=null){
            // True when the entry was added, false when the server refused it.
            onResult(!response.body()!!.error)
        }else{
            // Null means no verdict, unlike a false reply.
            onResult(null)
        }
    }
}

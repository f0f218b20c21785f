package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Models.affilatesModel
import retrofit2.Call
import retrofit2.Callback

class BannerCallback(
    private val onResult: (affilatesModel?) -> Unit
) : Callback<affilatesModel> {
    override fun onResponse(
        call: Call<affilatesModel>,
        response: retrofit2.Response<affilatesModel>
    ) {
        // onResult gets the banner only for a 200 reply with a body; otherwise it is not called.
        if (response.code()==200 && response.body()!=null){
            onResult(response.body()!!)
        }
    }

    override fun onFailure(call: Call<affilatesModel>, t: Throwable) {
        onResult(null)
    }
}

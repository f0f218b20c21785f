/*
 * Sends the data list of a 200 response to onResult, and sends null from onFailure when no
 * response could be obtained.
 */
package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.SeasonsJsonModel
import retrofit2.Call
import retrofit2.Callback

class TopUpcomingCallback(
    private val onResult: (ArrayList<AnimeModel>?) -> Unit
) : Callback<SeasonsJsonModel> {
    override fun onResponse(
        call: Call<SeasonsJsonModel>,
        response: retrofit2.Response<SeasonsJsonModel>
    ) {
        if (response.code()==200 && response.body()!=null){
            val body=response.body()!!
            val models=body.data
            // An empty list skips onResult, as does any status other than 200 or a response
            // without a body.
            if (models.isNotEmpty()){
                onResult(models)
            }
        }
    }

    override fun onFailure(call: Call<SeasonsJsonModel>, t: Throwable) {
        onResult(null)
    }
}

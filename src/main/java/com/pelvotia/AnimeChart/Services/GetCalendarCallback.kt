package com.pelvotia.AnimeChart.Services

import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.ScheduleJsonModel
import retrofit2.Call
import retrofit2.Callback

class GetCalendarCallback(
    private val onResult: (ArrayList<AnimeModel>?) -> Unit
) : Callback<ScheduleJsonModel> {
    override fun onResponse(
        call: Call<ScheduleJsonModel>,
        response: retrofit2.Response<ScheduleJsonModel>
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
    override fun onFailure(call: Call<ScheduleJsonModel>, t: Throwable) {
        onResult(null)
    }
}

package com.pelvotia.AnimeChart.Services

import android.content.Context
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.pelvotia.AnimeChart.User.model.UserResponse
import retrofit2.Call
import retrofit2.Callback

class LoginCallback(
    private val onResult: (UserResponse?) -> Unit,
    private val btn: CircularProgressButton,
    context: Context
) : Callback<UserResponse> {
    override fun onResponse(
        call: Call<UserResponse>,
        response: retrofit2.Response<UserResponse>
    ) {
        // The animation started by RestFunctions stops whatever the reply.
        btn.revertAnimation()
        val body=response.body()
        // Only a 200 reply whose error flag is false hands on the response; a refusal
        // (for example a wrong password or, for a sign-up, a taken email) gives null like a failed request.
        if (response.code()==200 && body!=null && !body.error){
            onResult(body)
        }else{
            onResult(null)
        }
    }

    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
        btn.revertAnimation()
        onResult(null)
    }
}

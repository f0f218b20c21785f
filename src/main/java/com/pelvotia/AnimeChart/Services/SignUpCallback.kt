package com.pelvotia.AnimeChart.Services

import android.content.Context
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.pelvotia.AnimeChart.User.model.UserResponse
import retrofit2.Callback

/**
 * A sign-up reply has the shape of a sign-in reply and is handled as LoginCallback handles it; a
 * refusal (for example a taken email) gives null.
 */
class SignUpCallback(
    onResult: (UserResponse?) -> Unit,
    btn: CircularProgressButton,
    context: Context
) : Callback<UserResponse> by LoginCallback(onResult, btn, context)

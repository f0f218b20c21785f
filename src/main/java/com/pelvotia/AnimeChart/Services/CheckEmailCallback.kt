package com.pelvotia.AnimeChart.Services

import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * The server answers "true" or "false" as it does for a recovery code, so the reply is read as
 * SendCodeCallback reads it: true or false on a 200 reply, null otherwise.
 */
class CheckEmailCallback(
    onResult: (Boolean?) -> Unit
) : Callback<ResponseBody?> by SendCodeCallback(onResult)

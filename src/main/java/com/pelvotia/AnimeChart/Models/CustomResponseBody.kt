package com.pelvotia.AnimeChart.Models

/**
 * error is true when the server refused the request; message says why.
 */
data class CustomResponseBody(
    var error: Boolean,
    var message: String
)

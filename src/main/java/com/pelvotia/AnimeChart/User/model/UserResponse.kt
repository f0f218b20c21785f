/*
 * Pairs a User with an error flag and a message; Serializable like User.
 */
package com.pelvotia.AnimeChart.User.model

import java.io.Serializable

data class UserResponse (
    var user: User,
    var error: Boolean,
    var message: String
) : Serializable

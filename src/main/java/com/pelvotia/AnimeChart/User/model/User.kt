/*
 * A mutable, Serializable record of one user's profile data, with counts held as strings and two
 * boolean flags.
 */
package com.pelvotia.AnimeChart.User.model

import java.io.Serializable

data class User(
    var user_id : String,
    var username : String,
    var token : String,
    var image : String,
    var favCount : String,
    var sugCount : String,
    var isPrivate : Boolean,
    var isNotify : Boolean,
    var tag : String

) : Serializable

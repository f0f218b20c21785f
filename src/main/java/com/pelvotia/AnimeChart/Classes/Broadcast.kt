package com.pelvotia.AnimeChart.Classes

import java.io.Serializable

/**
 * day is an English weekday name ("Monday"); time is "hh:mm a" in schedule lists and "HH:mm" in
 * the user's calendar.
 */
data class Broadcast(
    var day: String,
    var time: String?
) : Serializable

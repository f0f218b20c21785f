package com.pelvotia.AnimeChart.Classes

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.pelvotia.AnimeChart.User.model.User

/**
 * Keeps the signed-in user as JSON in the same preferences file as TinyDB.
 */
class LocalUser(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * null when no user is stored under key.
     */
    fun getPrefObj(key: String): User? {
        val json = preferences.getString(key, null) ?: return null
        return gson.fromJson(json, User::class.java)
    }

    fun setPrefObj(key: String, value: User) {
        preferences.edit().putString(key, gson.toJson(value)).apply()
    }

    fun removePrefObj(key: String) {
        preferences.edit().remove(key).apply()
    }
}

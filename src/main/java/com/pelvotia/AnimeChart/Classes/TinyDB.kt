package com.pelvotia.AnimeChart.Classes

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's preferences, kept in the default preferences file ("<package>_preferences").
 * Lists are stored as JSON arrays.
 */
class TinyDB(context: Context?) {

    private val preferences: SharedPreferences =
        context!!.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 0 when the key was never written.
     */
    fun getInt(key: String): Int {
        return preferences.getInt(key, 0)
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getString(key: String, defaultValue: String): String {
        return preferences.getString(key, null) ?: defaultValue
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * defaultValue is the text read for a key that was never written, and it stands for an
     * empty list (a stored list is always a JSON array, so it cannot be mistaken for it).
     */
    fun getListString(key: String, defaultValue: String): ArrayList<String> {
        val json = preferences.getString(key, defaultValue)
        if (json == null || json == defaultValue) {
            return ArrayList()
        }
        return gson.fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
    }

    fun putListString(key: String, list: ArrayList<String>) {
        preferences.edit().putString(key, gson.toJson(list)).apply()
    }

    /**
     * Reads back a list written by putListObject, each element built as clazz. An empty list
     * when the key was never written.
     */
    fun <T> getListObject(key: String, clazz: Class<T>): ArrayList<T> {
        val json = preferences.getString(key, null) ?: return ArrayList()
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList::class.java, clazz).type)
    }

    fun putListObject(key: String, list: ArrayList<out Any>) {
        preferences.edit().putString(key, gson.toJson(list)).apply()
    }
}

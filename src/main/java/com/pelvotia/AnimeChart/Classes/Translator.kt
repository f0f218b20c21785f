/*
 * Maps an English genre name to the entry at the same index in arabic_genres, so the two string
 * arrays must stay aligned.
 */
package com.pelvotia.AnimeChart.Classes

import android.content.Context
import com.pelvotia.AnimeChart.R

class Translator (private val context: Context){

    fun Translate(text: String): String{
        val englishGenres = context.resources.getStringArray(R.array.genres)
        val arGenres = context.resources.getStringArray(R.array.arabic_genres)
        // Text with no match returns this single space.
        var UserLangGen = " "
        for (i in englishGenres.indices){
            if (englishGenres[i] == text){
                UserLangGen = arGenres[i]
            }
        }
        return UserLangGen
    }
}

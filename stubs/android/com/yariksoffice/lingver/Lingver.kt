// Stand-in for com.github.YarikSOffice:lingver (not served by any registry here): keeps the chosen app
// locale and applies it to the default locale and to the resources configuration of a context.
package com.yariksoffice.lingver

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

class Lingver private constructor() {

    private var current: Locale = Locale.getDefault()

    fun getLocale(): Locale = current

    fun setLocale(context: Context, locale: Locale) {
        current = locale
        Locale.setDefault(locale)
        applyTo(context.resources)
        context.applicationContext?.resources?.let { if (it !== context.resources) applyTo(it) }
    }

    @Suppress("DEPRECATION")
    private fun applyTo(resources: Resources) {
        val config = Configuration(resources.configuration)
        config.setLocale(current)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    companion object {
        private val instance = Lingver()

        @JvmStatic
        fun getInstance(): Lingver = instance
    }
}

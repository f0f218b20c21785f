/*
 * Lets the user choose a time zone mode from a spinner and save it. The selected item text is kept
 * in value, and the save button maps it to "JST" or "local". The result is written under
 * "timeZone" in TinyDB, and then MainActivity is relaunched.
 */
package com.pelvotia.AnimeChart

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.skydoves.powerspinner.PowerSpinnerView

class Language : AppCompatActivity() {
    lateinit var value: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        val spinner = findViewById<PowerSpinnerView>(R.id.spinnerLang)
        val btnSaveLang = findViewById<Button>(R.id.saveLang)
        onBackPressed(true) { finish() }
        // Starts empty, so tapping save before any selection matches neither branch and does
        // nothing.
        value = ""
        spinner.setOnSpinnerItemSelectedListener<String> { _, _, _, newItem ->
            value = newItem
        }
        btnSaveLang.setOnClickListener {
            // Matching uses the exact spinner item text, so any other item text is ignored and
            // nothing is saved.
            if (value == "Japan Standard Time (JST)") {
                setTimeZone("JST")
            } else if (value == "Local Time zone") {
                setTimeZone("local")
            }
        }

    }

    fun AppCompatActivity.onBackPressed(isEnabled: Boolean, callback: () -> Unit) {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(isEnabled) {
            override fun handleOnBackPressed() {
                callback()
            }
        })
    }

    private fun setTimeZone(value: String) {
        TinyDB(this).putString("timeZone", value)
        restart()
    }

    /**
     * finishAffinity also closes the activities below this one in the task, which leaves the newly
     * started MainActivity as the remaining screen.
     */
    private fun restart() {
        finish()
        startActivity(Intent(this, MainActivity::class.java))
        finishAffinity()
    }
}

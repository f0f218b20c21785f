// Stand-in for com.google.android.gms:play-services-oss-licenses (not served by any registry here): lists
// the app's third-party libraries and their licences, read from res/raw/third_party_licenses
// (one "library: licence" per line).
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licenses"
        val entries = resources.openRawResource(R.raw.third_party_licenses).bufferedReader().use { reader ->
            reader.readLines().filter { it.isNotBlank() }.map { line ->
                val cut = line.indexOf(':')
                if (cut < 0) line.trim() else line.substring(0, cut).trim() + "\n" + line.substring(cut + 1).trim()
            }
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries)
        setContentView(list)
    }
}

/*
 * Shows the detail screen for one anime passed in the launching intent. The screen has a five-page
 * tabbed pager, a cover and a poster image, the score, type and title, and an optional affiliate
 * banner. onCreate links the tab strip to the pager through a TabLayoutMediator, then reads the
 * AnimeModel extra and fills the header views from it. Unless the stored "time" flag is 1, it
 * requests a banner from RestFunctions, and the callback fills ad_view_container and keeps the
 * result in banner for the click handler. Both the up arrow and the system back button just finish
 * the activity.
 */
package com.pelvotia.AnimeChart

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.viewpager2.widget.ViewPager2
import com.pelvotia.AnimeChart.Adapters.TabsPagerAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.affilatesModel
import com.pelvotia.AnimeChart.Services.PicassoWorker
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class AnimeInfo : AppCompatActivity() {

    private lateinit var viewer_page: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var anime: AnimeModel
    /**
     * Assigned only inside the banner callback and read only by the click listener registered
     * right after that assignment, so the lateinit is never read before it is set.
     */
    private lateinit var banner: affilatesModel
    private lateinit var ad_view_container: ImageView


    override fun onStart() {
        super.onStart()


    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anime_info)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Registers a back handler through the extension at the bottom of the class, so system
        // back finishes the screen just as the up arrow does.
        onBackPressed(true) { finish() }

        ad_view_container = findViewById(R.id.myAffilates)

        tabLayout = findViewById(R.id.tab_layout)
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE)
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, android.R.color.white))
        tabLayout.isInlineLabel = true
        viewer_page = findViewById(R.id.tabs_viewpager)
        // The page count 5 must match the five positions, 0 to 4, that the mediator below labels;
        // any extra page would get a tab with no text.
        val adapter = TabsPagerAdapter(supportFragmentManager, lifecycle, 5)

        viewer_page.adapter = adapter

        viewer_page.isUserInputEnabled = true
        val tabLayoutMediator =
            TabLayoutMediator(tabLayout, viewer_page) { tab, position ->
                when (position) {
                    0 -> tab.text = getString(R.string.overview)
                    1 -> tab.text = getString(R.string.Similar)
                    2 -> tab.text = getString(R.string.Episodes)
                    3 -> tab.text = getString(R.string.Promo)
                    4 -> tab.text = getString(R.string.Watch_on)
                }
                // The safe call tints an icon white only when the tab has one, and tabs with text
                // alone are left unchanged.
                tab.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
            }
        tabLayoutMediator.attach()


        // API 33 and later use the typed getSerializable overload, and older versions use the
        // untyped get with a cast. Both paths throw if the extras or the "anime" entry are
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            anime = intent.extras!!.getSerializable("anime", AnimeModel::class.java)!!

        } else {
            anime =
                intent.extras!!.get("anime") as AnimeModel
        }

        val cover_information: ImageView = findViewById(R.id.detail_movie_cover)
        val main_information: ImageView = findViewById(R.id.detail_movie_img)

        var worker2 = PicassoWorker()
        // The same image_url feeds both the cover and the poster view, and images.jpg must be
        // non-null or this line throws.
        worker2.ImageLoader(cover_information, anime.images.jpg!!.image_url)

        var worker = PicassoWorker()
        worker.ImageLoader(main_information, anime.images.jpg!!.image_url)
        findViewById<TextView>(R.id.anime_avg_score).setText(anime.score)
        findViewById<TextView>(R.id.anime_info_type).setText(anime.type)

        findViewById<TextView>(R.id.info_title).setText(anime.title)

        // Skips the banner request when TinyDB holds 1 under "time", the same check App makes
        // before initializing ads.
        if (TinyDB(this).getInt("time") != 1) {
            displayBanner("en");
        }

    }

    private fun displayBanner(lang: String) {
        RestFunctions().getBanner(lang) { result ->

            result?.let {
                banner = result
                val worker = PicassoWorker()
                worker.ImageLoader(ad_view_container, result.image_url)
                ad_view_container.visibility = View.VISIBLE
                ad_view_container.setOnClickListener {
                    Init().OpenBrowser(this, banner.url)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up arrow closes the screen
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun AppCompatActivity.onBackPressed(isEnabled: Boolean, callback: () -> Unit) {
        // Passing this activity as the lifecycle owner ties the callback to its lifecycle, and
        // isEnabled decides whether it intercepts back presses at all.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(isEnabled) {
            override fun handleOnBackPressed() {
                callback()
            }
        })
    }
}

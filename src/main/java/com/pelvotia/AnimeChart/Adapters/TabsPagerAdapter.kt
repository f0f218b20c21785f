/*
 * Supplies ViewPager2 with the anime info pages in order: overview, similar titles, episodes,
 * videos and where to watch. The page count comes from the constructor argument, and any position
 * past 4 gives another Overview page.
 */
package com.pelvotia.AnimeChart.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.pelvotia.AnimeChart.Fragments.AnimeInfo.EpisodesFragment
import com.pelvotia.AnimeChart.Fragments.AnimeInfo.Overview
import com.pelvotia.AnimeChart.Fragments.AnimeInfo.Similar
import com.pelvotia.AnimeChart.Fragments.AnimeInfo.videosFragment
import com.pelvotia.AnimeChart.Fragments.AnimeInfo.whereToWatch

class TabsPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, numberOfTabs: Int) : FragmentStateAdapter(fm, lifecycle) {
    /**
     * Shadows the constructor parameter; init copies it in, so 5 shows every page listed in
     * createFragment.
     */
    private var numberOfTabs = 0
    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return Overview()
            1 -> return Similar()
            2 -> return EpisodesFragment()
            3 -> return videosFragment()
            4 -> return whereToWatch()
        }
        return Overview()
    }

    override fun getItemCount(): Int {
        return numberOfTabs
    }

    init {
        this.numberOfTabs = numberOfTabs
    }
}

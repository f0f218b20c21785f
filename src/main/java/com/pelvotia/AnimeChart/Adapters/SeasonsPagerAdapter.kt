/*
 * Supplies the fragments for the seasons pager: positions 0 to 7 map to fixed pages, and any other
 * position falls back to Archive. The page count comes from numberOfTabs, so a value above 8 adds
 * extra Archive pages.
 */
package com.pelvotia.AnimeChart.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.pelvotia.AnimeChart.Fragments.Upcoming
import com.pelvotia.AnimeChart.Fragments.seasons.Archive
import com.pelvotia.AnimeChart.Fragments.seasons.Fall
import com.pelvotia.AnimeChart.Fragments.seasons.Spring
import com.pelvotia.AnimeChart.Fragments.seasons.Summer
import com.pelvotia.AnimeChart.Fragments.seasons.WatchList
import com.pelvotia.AnimeChart.Fragments.seasons.Winter
import com.pelvotia.AnimeChart.Fragments.seasons.seasonNews

class SeasonsPagerAdapter(
    fm: FragmentManager,
    lifecycle: Lifecycle,
    private var numberOfTabs: Int
) :
    FragmentStateAdapter(fm,lifecycle) {

    /**
     * Each call builds a new fragment. FragmentStateAdapter decides when to call it and keeps the
     * saved fragment state itself.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> Archive()
            1 -> WatchList()
            2 -> Winter()
            3 -> Spring()
            4 -> Summer()
            5 -> Fall()
            6 -> Upcoming()
            7 -> seasonNews()
            else -> Archive()
        }
    }

    override fun getItemCount(): Int = numberOfTabs

}

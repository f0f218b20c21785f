/*
 * Supplies ViewPager2 with the schedule pages in order: a Today page, a calendar page, then one
 * fragment per weekday from Monday to Sunday. Each page is built fresh when the pager asks for it.
 * The page count comes only from the constructor argument, so it decides how many of these
 * positions can be shown.
 */
package com.pelvotia.AnimeChart.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.pelvotia.AnimeChart.Fragments.days.MyCalendar
import com.pelvotia.AnimeChart.Fragments.days.Today
import com.pelvotia.AnimeChart.Fragments.days.friday
import com.pelvotia.AnimeChart.Fragments.days.monday
import com.pelvotia.AnimeChart.Fragments.days.saturday
import com.pelvotia.AnimeChart.Fragments.days.sunday
import com.pelvotia.AnimeChart.Fragments.days.thursday
import com.pelvotia.AnimeChart.Fragments.days.tuesday
import com.pelvotia.AnimeChart.Fragments.days.wednesday

class SechdulePagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, numberOfTabs: Int) : FragmentStateAdapter(fm, lifecycle) {
    /**
     * This field shadows the constructor parameter of the same name; the init block copies the
     * parameter in, so getItemCount returns whatever the caller passed, e.g. 9 to show every page
     * from Today to Sunday.
     */
    private var numberOfTabs = 0
    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return Today()
            1 -> return MyCalendar()
            2 -> return monday()
            3 -> return tuesday()
            4 -> return wednesday()
            5 -> return thursday()
            6 -> return friday()
            7 -> return saturday()
            8 -> return sunday()
        }
        // Reached for any position not matched above, e.g. position 9 when numberOfTabs is 10
        // gives a second Today page.
        return Today()
    }

    override fun getItemCount(): Int {
        return numberOfTabs
    }

    init {
        this.numberOfTabs = numberOfTabs
    }
}

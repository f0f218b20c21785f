package com.pelvotia.AnimeChart

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheScheduleWithItsNinePages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(9, activity.findViewById<ViewPager2>(R.id.tabs_viewpager).adapter!!.itemCount)
        assertEquals(9, tabs.tabCount)
        assertEquals(activity.getString(R.string.today), tabs.getTabAt(0)!!.text)
    }
}

/*
 * Builds the seasons screen as a TabLayout over a ViewPager2 fed by SeasonsPagerAdapter, with
 * swiping disabled so only the tabs switch pages. The mediator gives each of the eight tabs a
 * label and an icon. The four season tabs add the current calendar year to their name. All tab
 * setup runs on each onCreateView, so the labels are rebuilt whenever the view is recreated.
 */
package com.pelvotia.AnimeChart.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.pelvotia.AnimeChart.Adapters.SeasonsPagerAdapter
import com.pelvotia.AnimeChart.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.util.Calendar

class Seasons : Fragment() {
    private lateinit var tabLayout:TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_seasons, container, false)

        tabLayout=view.findViewById(R.id.tab_layout_seasons)
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE)
        tabLayout.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.top))
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(requireContext(), android.R.color.white))

        // Inline labels place each icon beside its text, which keeps the eight icon tabs compact.
        tabLayout.isInlineLabel=true
        val viewpager2:ViewPager2=view.findViewById(R.id.tabs_viewpager_seasons)
        // Passing 8 pages matches positions 0 through 7 labelled by the mediator. The adapter is
        // assigned here because attach() needs it to be set already.
        viewpager2.adapter = SeasonsPagerAdapter(childFragmentManager, lifecycle,8)
        viewpager2.isUserInputEnabled=false
        TabLayoutMediator(tabLayout,viewpager2 ){ tab, position ->
            when(position){
                0->{
                    tab.text= getString(R.string.Archive)
                    tab.setIcon(R.drawable.archive)
                }
                1->{
                    tab.text= getString(R.string.Watch)
                    tab.setIcon(R.drawable.calendar_clear)
                }
                2->{
                    // The year comes from a fresh Calendar in the device's default time zone. With
                    // a current year of N, this tab reads the Winter string, a space, then N, and
                    // the other three season tabs are built the same way.
                    tab.text= getString(R.string.Winter)+" "+ Calendar.getInstance().get(Calendar.YEAR)
                    tab.setIcon(R.drawable.snow)
                }
                3->{
                    tab.text= getString(R.string.Spring)+" "+ Calendar.getInstance().get(Calendar.YEAR)
                    tab.setIcon(R.drawable.leaf)

                }
                4->{
                    tab.text= getString(R.string.Summer)+" "+ Calendar.getInstance().get(Calendar.YEAR)
                    tab.setIcon(R.drawable.sunny)
                }
                5->{
                    tab.text= getString(R.string.Fall)+" "+ Calendar.getInstance().get(Calendar.YEAR)
                    tab.setIcon(R.drawable.partly_sunny)
                }
                6->{
                    tab.text= getString(R.string.tba)
                    tab.setIcon(R.drawable.hourglass)
                }
                7->{
                    tab.text= getString(R.string.News)
                    tab.setIcon(R.drawable.newspaper)
                }
            }
        }.attach()
        return view
    }

    companion object {

        fun newInstance(param1: String, param2: String) =
            Seasons().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

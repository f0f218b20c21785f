/*
 * Builds the schedule screen as a tab strip over a ViewPager2 whose pages come from
 * SechdulePagerAdapter, styled with a white indicator and text on the R.color.top background.
 * TabLayoutMediator ties each tab to the page at the same position and supplies its label. Swiping
 * is turned off, so pages change only through the tabs. The adapter must be set before the
 * mediator is attached.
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
import com.pelvotia.AnimeChart.Adapters.SechdulePagerAdapter
import com.pelvotia.AnimeChart.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class Schedule : Fragment() {
    private lateinit var tabLayout:TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_schedule, container, false)
        tabLayout=view.findViewById(R.id.tab_layout)
        // The indicator matches the white tab text.
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE)
        tabLayout.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.top))
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(requireContext(), android.R.color.white))


        // Inline labels put an icon beside its text instead of above it, which matters for the one
        // tab below that has an icon.
        tabLayout.isInlineLabel=true
        val viewpager2:ViewPager2=view.findViewById(R.id.tabs_viewpager)
        // The page count of 9 lines up with positions 0 through 8 labelled below, so a position
        // outside that range would get a tab with no text. Pages belong to childFragmentManager
        // and this fragment's lifecycle.
        viewpager2.adapter = SechdulePagerAdapter(childFragmentManager, lifecycle,9)
        // With swiping disabled, tapping a tab is the only way to move between pages.
        viewpager2.isUserInputEnabled=false
        TabLayoutMediator(tabLayout,viewpager2 ){ tab, position ->
            when(position){
                0->{
                    tab.text= getString(R.string.today)
                }
                1->{
                    tab.text= getString(R.string.myCalandar)
                    // This is the only schedule tab that has an icon as well as a label.
                    tab.icon= ContextCompat.getDrawable(requireContext(),R.drawable.beta_icon)
                }
                2->{
                    tab.text= getString(R.string.Monday)
                }
                3->{
                    tab.text= getString(R.string.Tuesday)
                }
                4->{
                    tab.text= getString(R.string.Wednesday)
                }
                5->{
                    tab.text= getString(R.string.Thursday)
                }
                6->{
                    tab.text= getString(R.string.Friday)
                }
                7->{
                    tab.text= getString(R.string.Saturday)
                }
                8->{
                    tab.text= getString(R.string.Sunday)
                }
            }
        }.attach()
        return view
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Schedule().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

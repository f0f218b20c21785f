/*
 * Shows a list of RSS episode items in a vertical RecyclerView with divider lines and a progress
 * bar while loading. onCreateView binds the views, wraps the shared episodesRss list in an
 * rssAdapter, clears that list and then calls getFeeds. The getRss callback appends the fetched
 * items to the same list, hides the progress bar and refreshes the adapter. mAdapter and
 * progressBar must be assigned before getFeeds runs, because the callback reads both lateinit
 * fields.
 */
package com.pelvotia.AnimeChart.Fragments.days

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.rssAdapter
import com.pelvotia.AnimeChart.Models.rssModel
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.R

class rssEpisodes : Fragment() {
    private lateinit var mAdapter: rssAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * One list object is shared by the adapter and getFeeds, so rows change only by mutating it
     * and then notifying mAdapter.
     */
    private val episodesRss = ArrayList<rssModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.fragment_rss_episodes, container, false)
        val rvFeeds = view.findViewById<RecyclerView>(R.id.rss_recycler)
        progressBar =view.findViewById(R.id.rssPrg)
        mAdapter =rssAdapter(episodesRss)
        rvFeeds.layoutManager = LinearLayoutManager(requireContext(),
            LinearLayoutManager.VERTICAL,
            false)
        rvFeeds.adapter =mAdapter

        // Adding Separator Line
        val mDivider = DividerItemDecoration(rvFeeds.context,
            DividerItemDecoration.VERTICAL)
        mDivider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        rvFeeds.addItemDecoration(mDivider)
        // The list lives as long as the fragment, so clearing it keeps a recreated view from
        // showing the previous items twice.
        episodesRss.clear()
        getFeeds()
        return view
    }

    fun getFeeds(){
        // When the callback gets null, nothing is added and the progress bar stays visible.
        RestFunctions().getRss(){ rssFeeds->

            if (rssFeeds!=null){
                for (data in rssFeeds){
                    episodesRss.add(data)
                }
                progressBar.visibility= View.GONE
                // A full refresh is needed because items were appended directly to the list the
                // adapter holds.
                mAdapter.notifyDataSetChanged()
            }
        }
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment. The parameters are not used.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment rssEpisodes.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            rssEpisodes().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

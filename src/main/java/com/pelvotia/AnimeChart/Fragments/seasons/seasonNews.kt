/*
 * Shows news items fetched by RestFunctions.getNews in a vertical RecyclerView with dividers.
 * onCreateView clears newsRss, wraps it in newsAdapter and then calls getFeeds. The getFeeds
 * callback appends the results to that same list, hides the progress bar and refreshes the
 * adapter.
 */
package com.pelvotia.AnimeChart.Fragments.seasons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Adapters.newsAdapter
import com.pelvotia.AnimeChart.Models.newsModel
import com.pelvotia.AnimeChart.Services.RestFunctions

class seasonNews : Fragment() {

    private var newsRss=ArrayList<newsModel>()
    private lateinit var mAdapter:newsAdapter
    private lateinit var progressBar:ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view=inflater.inflate(R.layout.fragment_season_news, container, false)
        val mRecycler=view.findViewById<RecyclerView>(R.id.news_recycler)
        progressBar=view.findViewById(R.id.newsPrg)
        // Instance fields survive view recreation, so without this the items from a previous view
        // would be shown again ahead of a fresh fetch.
        newsRss.clear()
        mAdapter= newsAdapter(newsRss)

        mRecycler.layoutManager=LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL,false)
        mRecycler.adapter=mAdapter
        val dividerItemDecoration = DividerItemDecoration(mRecycler.context, DividerItemDecoration.VERTICAL)
        val horizontalDivider = requireActivity().getDrawable(R.drawable.divider)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        mRecycler.addItemDecoration(dividerItemDecoration)

        getFeeds()

        return view
    }

    /**
     * When the callback gets null, nothing changes: the list stays empty and the progress bar
     * keeps showing.
     */
    fun getFeeds(){
        val restFunctions=RestFunctions()
        restFunctions.getNews({
            if (it!=null){
                // Items are appended to the list the adapter was built with, so
                // notifyDataSetChanged below is what makes them appear.
                newsRss.addAll(it)
                progressBar.visibility=View.GONE
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                seasonNews().apply {
                    arguments = Bundle().apply {

                    }
                }
    }
}

/*
 * Shows the fall season's anime in a searchable vertical list, with a horizontal row of filter
 * chips above it. onCreateView builds the list adapter over seasonsList, then addItems fetches the
 * "fall" season through RestFunctions.SeasonsWorker, fills the list and derives one genre chip per
 * known primary genre, plus a premium "Score" chip. Tapping a chip clears the list and runs
 * filterByGenre, filterByScore or addItems again, and each of these refetches the season. A
 * request counter, bumped by clearArray, makes callbacks from superseded fetches return without
 * touching the shared lists.
 */
package com.pelvotia.AnimeChart.Fragments.seasons

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Adapters.FilterAdapter
import com.pelvotia.AnimeChart.Adapters.SeasonAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.FilterModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions

class Fall : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    private lateinit var filterAdapter: FilterAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * Views seasonsList directly, so every change to that list must be followed by a notify call
     * on this adapter.
     */
    lateinit var seasonAdpater: SeasonAdapter
    var seasonsList = ArrayList<AnimeModel>()
    private var filterList = ArrayList<FilterModel>()
    /**
     * Generation number for fetches. Each callback compares the value it captured against this, so
     * only the fetch started after the latest clearArray may write results.
     */
    private var request = 0

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables", "UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_fall, container, false)

        // The fragment object can outlive its view, so rows left from an earlier view are dropped
        // before the new adapter is bound.
        seasonsList.clear()
        seasonAdpater = SeasonAdapter(seasonsList)
        progressBar = view.findViewById(R.id.PrgFall)
        val recyclerView = view.findViewById<RecyclerView>(R.id.seasons_recylcer_fall)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = seasonAdpater
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        // getDrawable returns a nullable value, and the !! throws if the divider drawable cannot
        // be loaded.
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        val searchView = view.findViewById<SearchView>(R.id.fall_search)
        searchView.setOnQueryTextListener(object:
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Narrows the rows with the adapter's own Filter on every keystroke, and returning
            // false leaves the event to SearchView.
            override fun onQueryTextChange(newText: String?): Boolean {
                seasonAdpater.filter.filter(newText)
                return false
            }
        })
        // Recolours the stock SearchView icons and text, found by appcompat ids, to white.
        val searchBtn: ImageView = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon)
        searchBtn.setColorFilter(Color.WHITE)
        val textView: TextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text)
        textView.setTextColor(Color.WHITE)

        val closeBtn: ImageView = searchView.findViewById(androidx.appcompat.R.id.search_close_btn)
        closeBtn.setColorFilter(Color.WHITE)
        // Both addFilter and addFilterPremium notify filterAdapter, so initFilterView must have
        // assigned it before the fetch callback reaches them.
        addItems()
        initFilterView(view)
        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun addItems() {
        // Rebuilding the chips from scratch keeps a reload from duplicating them, and "Any genre"
        // always sits first.
        filterList.clear()
        filterList.add(FilterModel("Any genre", false))
        val cloud = RestFunctions()
        // Captures the current generation. For example, if request is 0 here and a chip tap runs
        // clearArray (request becomes 1), this callback sees 0 != 1 and discards its data.
        val asked = request
        cloud.SeasonsWorker(progressBar, "fall") { data: ArrayList<AnimeModel>? ->
            if (asked != request) return@SeasonsWorker
            if(data != null) {
                seasonsList.addAll(data)
                for (i: AnimeModel in data) {
                    // addFilter calls requireContext, which throws once the fragment is detached,
                    // so chips are only derived while it is added.
                    if(isAdded) {
                        val genres = i.genres
                        if(genres != null) {
                            if (genres.isNotEmpty()) {
                                // Only the first genre of each anime can become a chip.
                                addFilter(genres[0].name)
                            }
                        }
                    }
                }
            }else {
                if(isAdded){
                    Init().ToastMaker(requireContext(), getString(
                        R.string.unknownError))
                }
            }
            seasonAdpater.notifyDataSetChanged()
            if(isAdded){
                // Adds the "Score" chip once per successful or failed load, after the genre chips.
                addFilterPremium()
            }

        }
    }



    @SuppressLint("UseRequireInsteadOfGet")
    fun initFilterView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.filter_recycler_fall)

        // Free chips filter or reload. A premium chip opens Subscriptions unless the stored "time"
        // value is 1, in which case only "Score" has an action.
        filterAdapter = FilterAdapter(filterList) {
            if (!it.isPremium) {
                if (it.filterName != "Any genre") {
                    // Clearing first also bumps request, so any fetch still running cannot append
                    // to the filtered result.
                    clearArray()
                    filterByGenre(it.filterName)
                } else {
                    clearArray()
                    addItems()
                }
            } else if (it.isPremium && TinyDB(context).getInt("time") != 1) {
                this.requireContext().startActivity(Intent(context, Subscriptions::class.java))
            } else {
                if (it.filterName == "Score") {
                    clearArray()
                    filterByScore()
                }
            }
        }
        recyclerView.adapter = filterAdapter
        recyclerView.layoutManager = LinearLayoutManager(this.requireContext(), RecyclerView.HORIZONTAL, false)
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addFilter(availableGenres: String) {
        // A genre becomes a chip only if it matches an entry in the genres string array exactly.
        val generalList = requireContext().resources.getStringArray(R.array.genres)
        for (i: String in generalList) {
            if (i == availableGenres) {

                // Skips the genre when filterList already contains a FilterModel equal to a
                // non-premium chip of that name.
                if (!filterList.contains(FilterModel(availableGenres, false))) {
                    filterList.add(FilterModel(i, false))
                }

            }
        }
        filterAdapter.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun filterByGenre(genre: String) {

        val cloud = RestFunctions()
        val asked = request
        cloud.SeasonsWorker(progressBar, "fall") { data: ArrayList<AnimeModel>? ->
            if (asked != request) return@SeasonsWorker
            if(data!=null){
                for (i: AnimeModel in data) {
                    // Matches on the primary genre only, so an anime whose first genre differs is
                    // excluded even when it has the chosen genre later in its list.
                    if (i.genres.isNotEmpty()) {
                        if (i.genres[0].name == genre) {
                            seasonsList.add(i)
                        }
                    }
                }
            }else{
                if(isAdded){
                    Init().ToastMaker(requireContext(), getString(
                        R.string.unknownError))
                }
            }

            // An empty list after a filter, whether from no match or a failed fetch, also shows a
            // "no results" notice.
            if (isAdded && seasonsList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }

    companion object {
        fun newInstance(param1: String, param2: String) =
            Fall().apply {
                arguments = Bundle().apply {
                }
            }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addFilterPremium() {
        val filterToAdd = arrayOf("Score")
        for (i: String in filterToAdd) {
            // Each chip added here is marked premium, which routes its taps through the
            // subscription check.
            filterList.add(FilterModel(i, true))
        }
        filterAdapter.notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun filterByScore() {
        val cloud = RestFunctions()
        val asked = request
        cloud.SeasonsWorker(progressBar, "fall") { data: ArrayList<AnimeModel>? ->
            if (asked != request) return@SeasonsWorker
            if (data != null) {
                // Scores that are missing or unparseable become null keys, which sort after
                // numbers in descending order. For example, "8.1", null and "7.5" come out as 8.1,
                // 7.5, null.
                data.sortedByDescending {
                    it.score?.toFloatOrNull()
                }.forEach {
                    if (it != null) {
                        seasonsList.add(it)
                    }
                }

            } else {
                if (isAdded) {
                    Init().ToastMaker(
                        requireContext(), getString(
                            R.string.unknownError)
                    )
                }
            }

            if (isAdded && seasonsList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun clearArray() {
        seasonsList.clear()
        // Bumping the generation here invalidates every fetch started before this clear.
        request++
        seasonAdpater.notifyDataSetChanged()
    }
}

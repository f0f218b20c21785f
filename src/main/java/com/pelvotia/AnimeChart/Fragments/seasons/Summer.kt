/*
 * Shows the summer season's anime in a searchable vertical list, with a horizontal row of filter
 * chips above it. onCreateView wires up the list, the search box and the chip row, then addItems
 * fetches the "summer" season through RestFunctions.SeasonsWorker. That fetch fills seasonsList
 * and builds genre chips from the results. Tapping a chip calls clearArray, which empties the list
 * and bumps request, and then refetches to filter by genre or sort by score. Callbacks compare
 * their captured request value so that results from fetches superseded by a clear are dropped.
 */
package com.pelvotia.AnimeChart.Fragments.seasons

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

class Summer : Fragment() {
    /**
     * Changed in place by the fetch callbacks and clearArray, and each change is followed by
     * notifyDataSetChanged on seasonAdpater.
     */
    var seasonsList = ArrayList<AnimeModel>()
    lateinit var seasonAdpater: SeasonAdapter
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var progressBar : ProgressBar
    private val filterList = ArrayList<FilterModel>()
    /**
     * Generation counter: each fetch captures it, and clearArray increments it, so a callback
     * whose fetch started before the last clear returns without touching the lists.
     */
    private var request = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_summer, container, false)
        // Fields outlive the view, so without this a recreated view would append a second copy of
        // the season to the old items.
        seasonsList.clear()
        seasonAdpater = SeasonAdapter(seasonsList)
        progressBar = rootView.findViewById(R.id.PrgSummer)
        rootView.findViewById<RecyclerView>(R.id.seasons_recylcer_summer).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = seasonAdpater
            this.addItemDecoration(
                DividerItemDecoration(
                    this.context,
                    LinearLayoutManager.VERTICAL
                ).apply {
                    val drawable = requireActivity().getDrawable(R.drawable.divider)
                    setDrawable(drawable!!)
                })
        }
        val searchView = rootView.findViewById<SearchView>(R.id.summer_search)

        // The object implements both the framework and appcompat listener interfaces, but only the
        // appcompat one matches this SearchView.
        searchView.setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener,
            SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // Search filtering is left to the adapter's Filter; returning false keeps the
                // SearchView's default handling.
                seasonAdpater.filter.filter(newText)
                return false
            }
        })
        // Recolours the SearchView's own icon, text and close button, which are found by their
        // internal ids.
        searchView.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(Color.WHITE)
        searchView.findViewById<TextView>(R.id.search_src_text).setTextColor(Color.WHITE)

        searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(Color.WHITE)
        initFilterView(rootView)
        addItems()
        return rootView
    }
    private fun addItems(){
        // Chips are rebuilt from scratch on each full load: "Any genre" first, genre chips as
        // results arrive, and "Score" last.
        filterList.clear()
        filterList.add(FilterModel("Any genre",false))
        val restFunctions = RestFunctions()
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"summer") {
            if (asked != request) return@SeasonsWorker
            it?.let {
                seasonsList.addAll(it)
                it.forEach { seasonAnime ->
                    if (isAdded) {
                         // Only an anime's first genre yields a chip, so genres [Action, Comedy]
                         // add "Action" but never "Comedy".
                         if(!seasonAnime.genres.isNullOrEmpty())
                            addFilter(seasonAnime.genres[0].name)
                    }
                }
            } ?: run {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            // Runs on failure as well, so a list just emptied by clearArray is redrawn empty.
            seasonAdpater.notifyDataSetChanged()
            if (isAdded) {
                addFilterPremium()
            }
        }
    }
    fun initFilterView(rootView: View) {
        val rv = rootView.findViewById<RecyclerView>(R.id.filter_recycler_summer)
        // Non-premium chips filter by genre, or reload everything for "Any genre". Premium chips
        // open Subscriptions unless TinyDB's "time" int equals 1, and only then does "Score" run.
        filterAdapter = FilterAdapter(filterList, fun(filterModel: FilterModel) {
            if (!filterModel.isPremium) {
                if (filterModel.filterName != "Any genre") {
                    clearArray()
                    filterByGenre(filterModel.filterName)
                } else {
                    clearArray()
                    addItems()
                }
            } else {
                if (filterModel.isPremium && TinyDB(context).getInt("time") != 1) {
                    val intent = Intent(context, Subscriptions::class.java)
                    requireContext().startActivity(intent)
                } else {
                    if (filterModel.filterName == "Score") {
                        clearArray()
                        filterByScore()
                    }
                }
            }
        })
        rv.adapter = filterAdapter
        rv.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rv.addItemDecoration(
            DividerItemDecoration(
                rv.context,
                LinearLayoutManager.VERTICAL
            ).apply {
                val drawable = requireActivity().getDrawable(R.drawable.divider)
                setDrawable(drawable!!)
            })
    }
    /**
     * Adds a chip only when the name appears in R.array.genres and no equal FilterModel is already
     * present. The map is used only for this side effect.
     */
    fun addFilter(availableGenres: String) {
        val stringArray = requireContext().resources.getStringArray(R.array.genres)
        stringArray.map {
            if (it == availableGenres && !filterList.contains(FilterModel(availableGenres, false)))
                filterList.add(FilterModel(it, false))
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Refetches the whole season and keeps only anime whose first genre equals genre, so "Drama"
     * keeps [Drama, Romance] but not [Romance, Drama].
     */
    fun filterByGenre(genre: String) {
        val restFunctions = RestFunctions()
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"summer") {
            if (asked != request) return@SeasonsWorker
            it?.let {
                it.forEach { seasonAnime ->
                    if(seasonAnime.genres.isNotEmpty()){
                        if (seasonAnime.genres[0].name == genre)
                            seasonsList.add(seasonAnime)
                    }
                }
            } ?: run {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            // Shows an info toast when nothing matched or the fetch failed, after the
            // stale-callback check has passed.
            if (isAdded && seasonsList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }
    /**
     * Called after every completed full load; this does not duplicate "Score" because addItems
     * cleared filterList before fetching.
     */
    fun addFilterPremium() {
        val strings: Array<out String> = arrayOf("Score")
        strings.map {
            filterList.add(FilterModel(it, true))
        }
        filterAdapter.notifyDataSetChanged()
    }
    fun filterByScore() {
        val restFunctions = RestFunctions()
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"summer") {
            if (asked != request) return@SeasonsWorker
            it?.let {
                // Unparseable or null scores become null keys, which sortedByDescending places
                // last: "8.1", null, "7.5" orders as 8.1, 7.5, null.
                it.sortedByDescending {
                    it.score?.toFloatOrNull()
                }
                    .map {
                        // Null entries are skipped rather than added to the list.
                        seasonsList.add( it ?: return@map)
                    }
            } ?: run {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if (isAdded && seasonsList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Must run before a new fetch starts, so that the fetch captures the incremented request value
     * and earlier pending callbacks no longer match it.
     */
    private fun clearArray() {
        seasonsList.clear()
        request++
        seasonAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Summer().apply {
                arguments = Bundle().apply {

                }
            }
    }

}

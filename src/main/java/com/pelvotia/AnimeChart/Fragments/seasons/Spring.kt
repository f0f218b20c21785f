/*
 * Shows the spring season's anime in a vertical list, with a search box and a horizontal row of
 * filter chips above it. Each fetch goes through RestFunctions.SeasonsWorker, and its callback
 * appends to seasonsList, the list that SeasonAdapter displays. The chips come from the first
 * genre of each fetched anime, followed by a premium "Score" chip. Tapping a chip clears the list
 * and fetches again. Each fetch records the current request value, and clearArray increments it,
 * so results from a fetch started before the last clear are dropped.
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
import kotlin.jvm.JvmStatic

@Suppress("DEPRECATION")
class Spring : Fragment() {
    /**
     * Same instance that SeasonAdapter wraps, so it is changed in place and never reassigned.
     */
    var seasonsList = ArrayList<AnimeModel>()
    lateinit var seasonAdpater: SeasonAdapter
    private lateinit var filterAdapter: FilterAdapter
    private var filterList = ArrayList<FilterModel>()
    /**
     * Generation counter that tells a callback whether it is still current.
     */
    private var request = 0
    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_spring, container, false)

        // The fragment instance, and this list, can outlive its view, so the old entries are
        // removed before a new adapter is built.
        seasonsList.clear()
        seasonAdpater = SeasonAdapter(seasonsList)

        progressBar = view.findViewById(R.id.PrgSpring)
        val recyclerView: RecyclerView =
            view.findViewById<RecyclerView>(R.id.seasons_recylcer_Spring)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = seasonAdpater
        val divider = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        val drawable = requireActivity().getDrawable(R.drawable.divider)
        // Throws if the divider drawable cannot be loaded.
        divider.setDrawable(drawable!!)
        recyclerView.addItemDecoration(divider)

        //filtering on Seasons Fragment
        val searchSpring = view.findViewById<SearchView>(R.id.spring_search)
        searchSpring.setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener,
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke runs the adapter's Filter on the text. Returning false leaves
                // SearchView's default handling in place.
                seasonAdpater.filter.filter(newText)
                return false
            }
        })
        //edit searchbar
        val SearchViewIcon = searchSpring.findViewById<ImageView>(R.id.search_mag_icon)
        SearchViewIcon.setColorFilter(Color.WHITE)
        val textView = searchSpring.findViewById<TextView>(R.id.search_src_text)
        textView.setTextColor(Color.WHITE)
        val closeButton = searchSpring.findViewById<ImageView>(R.id.search_close_btn)
        closeButton.setColorFilter(Color.WHITE)
        // Must run before addItems, because addFilter and addFilterPremium notify the lateinit
        // filterAdapter.
        initFilterView(view)
        addItems()
        return view
    }

    private fun addItems() {
        // Resets the chips to just "Any genre". A reload via the "Any genre" chip therefore does
        // not duplicate chips.
        filterList.clear()
        filterList.add(FilterModel("Any genre",false))
        val rest = RestFunctions()
        // Captures the generation, so a clearArray that runs before the callback makes the result
        // stale.
        val asked = request
        rest.SeasonsWorker(progressBar, "spring") { result ->
            if (asked != request) return@SeasonsWorker
            if (result != null) {
                seasonsList.addAll(result)
                for (i in result.indices) {
                    // addFilter calls requireContext, which throws once the fragment is detached.
                    if (isAdded) {
                        // Only the first genre counts. For example, an anime tagged [Action,
                        // Comedy] can add only an Action chip.
                        result[i].genres?.let { if (it.isNotEmpty()) addFilter(it[0].name) }
                    }
                }
            } else {
                if (isAdded)
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
            }
            seasonAdpater.notifyDataSetChanged()
            if (isAdded)
                // Appended after the genre chips, so "Score" is always the last chip.
                addFilterPremium()

        }
    }

    fun  initFilterView(view: View) {
        val rv: RecyclerView = view.findViewById(R.id.filter_recycler_spring)
        filterAdapter = FilterAdapter(
            filterList
        ) {
            // Non-premium chips either filter by their genre or, for "Any genre", reload
            // everything and rebuild the chips.
            if (!it.isPremium)
            if (it.filterName != "Any genre") {
                clearArray()
                filterByGenre(it.filterName)
            } else {
                clearArray()
                addItems()
            }
            if (it.isPremium) {
                // Unless the int stored under "time" equals 1, a premium tap opens Subscriptions.
                // Otherwise, only the "Score" chip has an action.
                if (TinyDB(context).getInt("time") != 1)
                    requireContext().startActivity(Intent(context, Subscriptions::class.java))
                else
                {if (it.filterName == "Score") {
                    clearArray()
                    filterByScore()
                } }
            }



        }

        rv.adapter = filterAdapter
        rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        val divider = DividerItemDecoration(rv.context, DividerItemDecoration.VERTICAL)
        val drawable = requireActivity().getDrawable(R.drawable.divider)

        divider.setDrawable(drawable!!)
        rv.addItemDecoration(divider)
    }

    fun addFilter(availableGenres:String) {

        // A chip is added only when the genre name exactly matches an entry in R.array.genres. The
        // contains check compares against a new non-premium FilterModel, so de-duplication depends
        // on FilterModel's equals.
        val genres =  requireContext().resources.getStringArray(R.array.genres)
        for (genre in genres) {
            if (genre == availableGenres)
                if (!filterList.contains(FilterModel(availableGenres, false))) {
                    filterList.add(
                        FilterModel(
                            genre,
                            false
                        )
                    )
                }
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Fetches the season again rather than filtering the current list. It keeps only anime whose
     * first genre name equals the given genre.
     */
    fun filterByGenre(genre:String) {
        val rest = RestFunctions()
        val asked = request
        rest.SeasonsWorker(progressBar, "spring") { result ->
            if (asked != request) return@SeasonsWorker
            if (result != null) {
                for (i in result.indices) {
                    if (result[i].genres.isNotEmpty())
                    if (result[i].genres[0].name == genre)
                        seasonsList.add(result[i])
                }
            } else {
                if (isAdded)
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
            }
            // Shows an info alert when no anime matched, or when the fetch failed.
            if (isAdded && seasonsList.isEmpty())
            {
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()

        }

    }

    fun addFilterPremium() {

        // One entry, matching the single iteration of the loop below.
        val premiumGenres =  arrayOf("Score")
        for (i in 0 until 1) {

                filterList.add(
                    FilterModel(
                        premiumGenres[i],
                        true
                    )
                )
        }
        filterAdapter.notifyDataSetChanged()
    }

    fun filterByScore() {
        val rest = RestFunctions()
        val asked = request
        rest.SeasonsWorker(progressBar, "spring") { result ->
            if (asked != request) return@SeasonsWorker
            if (result != null) {
                // Sorts by the score parsed as a float, highest first. A null or non-numeric score
                // gives a null key, and nulls compare lowest, so those anime end up last. For
                // example, "8.1", null, "7.5" becomes 8.1, 7.5, null.
                for (i in result.sortedByDescending { it.score?.toFloatOrNull() }) {
                    if (i != null)
                    seasonsList.add(i)
                }
            } else {
                if (isAdded)
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
            }
            if (isAdded && seasonsList.isEmpty())
            {
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()

        }
    }


    @SuppressLint("NotifyDataSetChanged")
    private fun clearArray() {
        // Empties the shown list and increments request, so any fetch still pending is ignored
        // when it returns. The adapter is then refreshed so the list shows empty until new results
        // arrive.
        seasonsList.clear()
        request++
        seasonAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String): Spring {
            val fragment = Spring()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

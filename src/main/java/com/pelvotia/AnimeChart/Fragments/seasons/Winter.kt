/*
 * Shows the winter season list from RestFunctions.SeasonsWorker in a vertical RecyclerView, with a
 * SearchView that filters through the adapter and a horizontal row of filter chips. onCreateView
 * builds both lists and calls addItems, which loads every item and derives the genre chips from
 * each item's first genre. Tapping a chip clears the list and reloads it as all items, one genre,
 * or sorted by score. The request counter is shared by every load: clearArray bumps it, and each
 * callback compares it with the value it captured, so replies from superseded loads are dropped.
 * filterAdapter must be assigned by initFilterView before an addItems callback reaches addFilter
 * or addFilterPremium.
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

import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Adapters.FilterAdapter
import com.pelvotia.AnimeChart.Adapters.SeasonAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.FilterModel
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions

class Winter : Fragment() {

    /**
     * Passed to SeasonAdapter at creation; every load appends here and then calls
     * notifyDataSetChanged, so the list and the adapter must stay in step.
     */
    internal var seasonsList = ArrayList<AnimeModel>()
    internal lateinit var seasonAdpater:SeasonAdapter
    private lateinit var filterAdapter:FilterAdapter
    private lateinit var progressBar:ProgressBar
    private var filterList=ArrayList<FilterModel>()
    /**
     * Generation counter: bumped by clearArray and captured by each SeasonsWorker call, so only
     * the newest load may write into seasonsList.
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
        val view=inflater.inflate(R.layout.fragment_winter, container, false)
        // Fragment fields outlive its view, so without this a recreated view would show the old
        // items plus a second copy from addItems.
        seasonsList.clear()
        seasonAdpater= SeasonAdapter(seasonsList)
        progressBar = view.findViewById(R.id.PrgWinter)

        val seasonsRecycler=view.findViewById<RecyclerView>(R.id.seasons_recylcer_Winter)
        seasonsRecycler.setHasFixedSize(true)
        seasonsRecycler.layoutManager=LinearLayoutManager(seasonsRecycler.context, LinearLayoutManager.VERTICAL, false)
        seasonsRecycler.adapter=seasonAdpater

        val dividerItemDecoration = DividerItemDecoration(seasonsRecycler.context, DividerItemDecoration.VERTICAL)
        val horizontalDivider = requireActivity().getDrawable(R.drawable.divider)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        seasonsRecycler.addItemDecoration(dividerItemDecoration)

        //when user searches for anime from SearchView
        val mSearchView = view.findViewById<SearchView>(R.id.winter_search)
        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Runs on every keystroke, including when the text is cleared, so the shown list
                // follows the current query.
                seasonAdpater.getFilter().filter(newText)
                return false
            }
        })

        //change the searchViewTextColor and searchItemTextColor.
        mSearchView.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(Color.WHITE)
        mSearchView.findViewById<TextView>(R.id.search_src_text).setTextColor(Color.WHITE)
        mSearchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(Color.WHITE)

        addItems()
        initFilterView(view)

        return view
    }

    private fun addItems(){
        filterList.clear()
        // "Any genre" is always the first chip; initFilterView treats it as "reload everything".
        // Clearing first keeps a reload from duplicating chips, including the Score chip added at
        // the end.
        filterList.add(FilterModel("Any genre",false))

        val restFunctions=RestFunctions()
        // Snapshot of the generation. If a chip is tapped before this reply arrives, request will
        // have moved on and the reply is ignored.
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"winter",{
            if (asked != request) return@SeasonsWorker
            if (it!=null){
                seasonsList.addAll(it)
                for (item in it){
                    // addFilter calls requireContext, which throws once the fragment is detached,
                    // so chips are only built while it is added.
                    if (isAdded){
                        if (item.genres!=null && item.genres.isNotEmpty()){
                            addFilter(item.genres[0].name)
                        }
                    }

                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            // Runs on failure as well, so the cleared list is redrawn even when nothing arrived.
            seasonAdpater.notifyDataSetChanged()
            if (isAdded){
                // The premium Score chip is appended after all genre chips, so it always ends the
                // row.
                addFilterPremium()
            }
        })
    }

    fun initFilterView(view: View){

        val recyclerView=view.findViewById<RecyclerView>(R.id.filter_recycler_winter)
        // Chip dispatch: a free chip named "Any genre" reloads everything through addItems, and
        // any other free chip filters by that genre. A premium chip opens Subscriptions unless
        // TinyDB's "time" equals 1; only then does "Score" sort. For example, with time 0 tapping
        // Score opens Subscriptions, and with time 1 it reloads the list sorted by score.
        filterAdapter= FilterAdapter(filterList, {
            if (!it.isPremium){
                if (it.filterName != "Any genre"){
                    clearArray()
                    filterByGenre(it.filterName)
                }else{
                    clearArray()
                    addItems()
                }
            }else{
                if (it.isPremium && TinyDB(context).getInt("time")!=1){
                    requireContext().startActivity(Intent(context,Subscriptions::class.java))
                }else if (it.filterName == "Score"){
                    clearArray()
                    filterByScore()
                }
            }

        })
        recyclerView.adapter=filterAdapter
        recyclerView.layoutManager=LinearLayoutManager(requireContext(),LinearLayoutManager.HORIZONTAL,false)

        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        val horizontalDivider = requireActivity().getDrawable(R.drawable.divider)
        dividerItemDecoration.setDrawable(horizontalDivider!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    /**
     * A genre becomes a chip only if it appears in R.array.genres. The duplicate check builds a
     * FilterModel with the same name and a false flag, so it relies on FilterModel's equality.
     */
    fun addFilter(availableGenres: String){
        val genres=requireContext().resources.getStringArray(R.array.genres)
        for (item in genres){
            if (item == availableGenres){
                if (!filterList.contains(FilterModel(availableGenres,false))){
                    filterList.add(FilterModel(item,false))
                }
            }
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Fetches the whole winter list again and keeps only items whose first genre matches. An item
     * with genres [Action, Comedy] appears under Action but not under Comedy, mirroring how
     * addItems built the chips.
     */
    fun filterByGenre(genre:String){
        val restFunctions=RestFunctions()
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"winter",{
            if (asked != request) return@SeasonsWorker
            if (it!=null){
                for (item in it){
                    if (item.genres.isNotEmpty()){
                        if (item.genres[0].name == genre){
                            seasonsList.add(item)
                        }
                    }
                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }

            // The alert also fires after a failed fetch, since the list was emptied by clearArray
            // beforehand.
            if (isAdded && seasonsList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        })
    }

    fun addFilterPremium(){
        val genres=arrayOf("Score")
        for (i in genres.indices){
            filterList.add(FilterModel(genres[i],true))
        }
        filterAdapter.notifyDataSetChanged()
    }
    
    fun filterByScore(){
        val restFunctions=RestFunctions()
        val asked = request
        restFunctions.SeasonsWorker(progressBar,"winter",{
            if (asked != request) return@SeasonsWorker
            if (it!=null){
                // Scores that are null or fail to parse give a null key, which sorts below every
                // number, so they come last. For example, "8.1", null, "7.5" and "n/a" become 8.1,
                // 7.5, then the two unparsable items in their original order.
                for (item in it.sortedByDescending { it.score?.toFloatOrNull() }){
                    if (item != null){
                        seasonsList.add(item)
                    }
                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }

            if (isAdded && seasonsList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            seasonAdpater.notifyDataSetChanged()
        })


    }

    /**
     * Bumping request here makes any reply still in flight fail its generation check, so it cannot
     * mix into the new result.
     */
    private fun clearArray(){
        seasonsList.clear()
        request++
        seasonAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                Winter().apply {
                    arguments = Bundle().apply {
                    }
                }
    }
}

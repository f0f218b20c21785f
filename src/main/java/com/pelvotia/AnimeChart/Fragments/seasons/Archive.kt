/*
 * Shows a grid of anime records, fetched page by page through RestFunctions.TvWorker and narrowed
 * by four spinner filters. Building the view resets the list, sets up a three-column grid over
 * animeArray, fills the filter list and requests the first page. Each spinner change overwrites
 * one filter slot, empties the grid, increments request and reloads from offset 0. Scrolling near
 * the end adds 20 to offset and appends the next page. DisplayAnimeRec keeps the request number it
 * started with, so replies that arrive after a filter change are ignored.
 */
package com.pelvotia.AnimeChart.Fragments.seasons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.AnimeViewAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.EndlessRecyclerViewScrollListener
import com.pelvotia.AnimeChart.Classes.GridItemDecoration
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.skydoves.powerspinner.PowerSpinnerView

class Archive : Fragment() {
    private var genre_value: String = "Action"
    private var types_value: String = "Tv"
    private var rating_value: String = "7"
    private var status_value: String = "Finished Airing"

    private lateinit var endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener
    private lateinit var viewAdapter: AnimeViewAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter is built on this same list, so every clear or addAll here must be followed by
     * notifyDataSetChanged to keep the grid in sync.
     */
    private val animeArray: ArrayList<AnimeModel> = ArrayList()
    /**
     * Start index of the next page, sent as a string: 0 for the first page, then 20, 40 and so on
     * as the user scrolls.
     */
    var offset:Int = 0
    lateinit var progressBar: ProgressBar
    /**
     * Each listener writes to a fixed index of this list, and the same list object is passed to
     * every request.
     */
    var cont= ArrayList<String>()
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Increases by one on each filter change, so every batch of results belongs to one filter
     * selection.
     */
    private var request = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v= inflater.inflate(R.layout.fragment_archive, container, false)

        progressBar = v.findViewById(R.id.AnimePrg)
        recyclerView = v.findViewById(R.id.topRated)

        // onCreateView can run again on the same fragment instance, so the list and offset are
        // reset to keep earlier pages from showing twice.
        animeArray.clear()
        offset=0
        viewAdapter = AnimeViewAdapter(animeArray)
        val grdm= GridLayoutManager(context, 3)
        recyclerView.layoutManager = grdm
        recyclerView.addItemDecoration(GridItemDecoration(0, 3))
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter=viewAdapter

        // Filters in order: genre, type, rating, status
        cont.clear()
        cont.add(genre_value)
        cont.add(types_value)
        cont.add(rating_value)
        cont.add(status_value)

        DisplayAnimeRec(offset.toString(), cont)

        val genres = v.findViewById<PowerSpinnerView>(R.id.spinnerTv_genres)
        val types = v.findViewById<PowerSpinnerView>(R.id.spinnerTv_type)
        val rating = v.findViewById<PowerSpinnerView>(R.id.spinnerTv_rating)
        val status = v.findViewById<PowerSpinnerView>(R.id.spinnerTv_status)



        // Example: with request at 0, picking a new genre empties the grid, raises request to 1,
        // stores the genre in cont[0] and fetches from offset 0. A reply still on its way from
        // request 0 is then discarded.
        genres.setOnSpinnerItemSelectedListener<String> { oldIndex, oldItem, newIndex, newItem ->
            genre_value=newItem
            animeArray.clear()
            request++
            viewAdapter.notifyDataSetChanged()
            cont[0]=genre_value
            offset=0
            DisplayAnimeRec(offset.toString(), cont)
        }

        types.setOnSpinnerItemSelectedListener<String> { oldIndex, oldItem, newIndex, newItem ->
            animeArray.clear()
            request++
            viewAdapter.notifyDataSetChanged()
            cont[1]=newItem
            offset=0
            DisplayAnimeRec(offset.toString(), cont)
        }

        rating.setOnSpinnerItemSelectedListener<String> { oldIndex, oldItem, newIndex, newItem ->
            animeArray.clear()
            request++
            viewAdapter.notifyDataSetChanged()
            cont[2]=newItem
            offset=0
            DisplayAnimeRec(offset.toString(), cont)
        }

        status.setOnSpinnerItemSelectedListener<String> { oldIndex, oldItem, newIndex, newItem ->
            animeArray.clear()
            request++
            viewAdapter.notifyDataSetChanged()
            cont[3]=newItem
            offset=0
            DisplayAnimeRec(offset.toString(), cont)
        }


        // The listener counts pages by adding 20 to offset each time, not by using the page
        // argument, so offset must be reset to 0 whenever the filters change.
        endlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(grdm)  {
            // Loads the next page of 20 results
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                offset+=20
                progressBar.visibility=View.VISIBLE
                DisplayAnimeRec(offset.toString(), cont);
            }

        }
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener)




        return v
    }

    /**
     * Appends the returned results to animeArray instead of replacing them; a null result adds
     * nothing but still refreshes the list. A reply asked before the latest filter change is
     * dropped.
     */
    fun DisplayAnimeRec(offset: String, list: ArrayList<String>){
        val restfunction= RestFunctions()
        // Records the request number at call time so the callback can tell whether the filters
        // changed while the fetch was running.
        val asked = request
        restfunction.TvWorker(offset, progressBar, list){
            // Without this check, a late reply from the old filters would be appended to the newly
            // emptied list.
            if (asked != request) return@TvWorker
            if(it!=null){
                animeArray.addAll(it)
            }
            viewAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Creates the fragment with an empty arguments bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                Archive().apply {
                    arguments = Bundle()
                }
    }
}

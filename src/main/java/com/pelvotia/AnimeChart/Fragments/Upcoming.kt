/*
 * Shows a searchable vertical list of anime entries with dividers, fetched through
 * RestFunctions.LaterSeasonsWorker. The fragment keeps one seasonsList, which the SeasonAdapter
 * wraps. The fetch callback appends to that list and then tells the adapter to redraw. Text typed
 * in the search box goes to the adapter's filter, and the layout's progress bar is handed to the
 * worker along with the callback.
 */
package com.pelvotia.AnimeChart.Fragments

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
import com.pelvotia.AnimeChart.Adapters.SeasonAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions

class Upcoming : Fragment() {
    private lateinit var progressBar: ProgressBar
    private lateinit var seasonAdpater: SeasonAdapter
    /**
     * This list lives as long as the fragment, not its view, so it outlasts view recreation on the
     * back stack.
     */
    private val seasonsList = ArrayList<AnimeModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_upcoming, container, false)
        // Clearing first stops a recreated view from showing the old entries plus a second copy
        // appended by the new fetch.
        seasonsList.clear()
        seasonAdpater = SeasonAdapter(seasonsList)
        progressBar=view.findViewById(R.id.PrgTBA)


        val rec = view.findViewById<RecyclerView>(R.id.seasons_recylcer_TBA)
        rec.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(rec.context, RecyclerView.VERTICAL, false)
        rec.layoutManager = linearLayoutManager
        rec.adapter = seasonAdpater

        val dividerItemDecoration = DividerItemDecoration(
            rec.context,
            DividerItemDecoration.VERTICAL
        )
        val divider = requireActivity().getDrawable(R.drawable.divider)
        dividerItemDecoration.setDrawable(divider!!)
        rec.addItemDecoration(dividerItemDecoration)

        val searchView=view.findViewById<SearchView>(R.id.upcoming_search)

        searchView.setOnQueryTextListener(object :
            android.widget.SearchView.OnQueryTextListener, SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false from both handlers leaves SearchView's default handling in
                // place.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke reruns the adapter's filter with the current text, including when
                // the box is cleared.
                seasonAdpater.getFilter().filter(newText);
                return false
            }
        })
        searchView.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(Color.WHITE)
        searchView.findViewById<TextView>(R.id.search_src_text).setTextColor(Color.WHITE)
        searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(Color.WHITE)

        addItems()
        return view
    }

    private fun addItems() {
        val restFunctions=RestFunctions()
        restFunctions.LaterSeasonsWorker(progressBar) { list ->
            if (list != null) {
                seasonsList.addAll(list)
            } else if(isAdded) {
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Upcoming().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

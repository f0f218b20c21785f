/*
 * Shows the user's saved watch list in a divided vertical list with a search box that filters it
 * as the user types. onCreateView inflates the layout, builds the adapter over the shared
 * seasonsList, wires the views and search listener, and then calls addItems. addItems reads the
 * stored list from TinyDB into seasonsList and switches on either the list and search box or the
 * empty message.
 */
package com.pelvotia.AnimeChart.Fragments.seasons

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.SeasonAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.R

class WatchList : Fragment() {

    private lateinit var recyleview: RecyclerView
    private lateinit var seasonAdpater: SeasonAdapter
    /**
     * The adapter is built over this same list object, so anything addItems adds appears once the
     * adapter is notified.
     */
    private val seasonsList: ArrayList<AnimeModel> = ArrayList()
    private lateinit var searchInput: SearchView
    private lateinit var textView: TextView

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                WatchList().apply {
                    arguments = Bundle().apply {
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        val view = inflater.inflate(R.layout.fragment_watch_list, container, false)
        // The fragment can outlive its view, so onCreateView may run again; clearing first stops
        // addItems from adding the stored entries a second time.
        seasonsList.clear()
        seasonAdpater = SeasonAdapter(seasonsList)
        recyleview = view.findViewById(R.id.seasons_recylcer_fav)
        textView = view.findViewById(R.id.empty_fav)

        recyleview.setHasFixedSize(true)
        recyleview.layoutManager = LinearLayoutManager(recyleview.context, LinearLayoutManager.VERTICAL, false)
        recyleview.adapter = seasonAdpater
        val itemDecoration = DividerItemDecoration(recyleview.context, DividerItemDecoration.VERTICAL)
        // getDrawable may return null, and the !! makes a missing divider drawable throw here.
        itemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyleview.addItemDecoration(itemDecoration)

        this.searchInput = view.findViewById(R.id.fav_search)
        this.searchInput.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Each change in the query, including clearing it, is passed to the adapter's Filter;
            // returning false keeps the SearchView's default handling.
            override fun onQueryTextChange(newText: String?): Boolean {
                seasonAdpater.filter.filter(newText)
                return false
            }

        })
        // The SearchView's inner icon, text and close button are found by their appcompat IDs and
        // tinted white.
        val search = this.searchInput.findViewById<ImageView>(R.id.search_mag_icon)
        search.setColorFilter(Color.WHITE)
        val queryText = this.searchInput.findViewById<TextView>(R.id.search_src_text)
        queryText.setTextColor(Color.WHITE)
        val imageView = this.searchInput.findViewById<ImageView>(R.id.search_close_btn)
        imageView.setColorFilter(Color.WHITE)

        // This must run after textView, recyleview and searchInput are assigned, because addItems
        // changes their visibility.
        addItems()
        return view
    }

    // Loads the saved watch list and shows either the list or the empty message
    private fun addItems() {
        val tinyDB = TinyDB(requireContext())
        // Entries are stored under the key "obj" and read back as AnimeModel objects.
        val arrayList = tinyDB.getListObject("obj", AnimeModel::class.java)
        // When nothing is returned, no visibility changes and the list stays empty.
        if (arrayList != null) {

            // For an empty list only the message is shown; the list and search box keep their
            // layout visibility.
            if (arrayList.isEmpty()) {
                textView.visibility = View.VISIBLE
            } else {
                seasonsList.addAll(arrayList)
                recyleview.visibility = View.VISIBLE
                searchInput.visibility = View.VISIBLE
            }
            seasonAdpater.notifyDataSetChanged()
        }
    }
}

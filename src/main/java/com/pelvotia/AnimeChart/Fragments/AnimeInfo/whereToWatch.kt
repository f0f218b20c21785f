/*
 * Lists where the anime from the host activity's intent can be streamed, as a vertical list with
 * divider lines. onCreateView wires the recycler to an adapter over the services list. getList
 * then looks up the anime's mal_id and calls RestFunctions.getAvailableStreams. The callback
 * either appends the results or shows the error text, and it hides the progress bar in both cases.
 */
package com.pelvotia.AnimeChart.Fragments.AnimeInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Adapters.whereToWatchAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.watchModel
import com.pelvotia.AnimeChart.Services.RestFunctions

class whereToWatch : Fragment() {
    private lateinit var mAdapter: whereToWatchAdapter
    /**
     * mAdapter shares this list by reference, so filling it and calling notifyDataSetChanged
     * updates the rows.
     */
    private var services = ArrayList<watchModel>()
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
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

        val view = inflater.inflate(R.layout.fragment_where_to_watch, container, false)

        val mRecyclerView = view.findViewById<RecyclerView>(R.id.whereToWatch_recycler)
        progressBar = view.findViewById(R.id.whereWatchPrg)
        // The list is emptied before each new view so that a rebuilt view does not show the
        // previous results plus the new ones.
        services.clear()
        mAdapter = whereToWatchAdapter(services)
        errorText = view.findViewById(R.id.texterror_watch)



        mRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        mRecyclerView.adapter = mAdapter

        val dividerItemDecoration = DividerItemDecoration(mRecyclerView.context, DividerItemDecoration.VERTICAL)
        val drawable = requireActivity().getDrawable(R.drawable.divider)
        // setDrawable needs a non-null Drawable, so this throws if the divider resource cannot be
        // loaded.
        dividerItemDecoration.setDrawable(drawable!!)
        mRecyclerView.addItemDecoration(dividerItemDecoration)


        // This is called last because the callback touches mAdapter, progressBar and errorText,
        // which must already be assigned.
        getList()

        return view
    }

    private fun getList(){
        // The lookup is typed getSerializable from API 33 and an untyped get with a cast below
        // that. Missing extras or a missing anime entry throws.
        val anime = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requireActivity().intent?.extras!!.getSerializable("anime", AnimeModel::class.java)
        }else{
            requireActivity().intent?.extras!!.get("anime") as AnimeModel
        }
        val req = RestFunctions()
        req.getAvailableStreams(anime!!.mal_id.toString()){
            if (it != null){
                services.addAll(it)
                progressBar.visibility = View.GONE
                mAdapter.notifyDataSetChanged()
            }else{
                errorText.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }
    }


    companion object {

        /**
         * param1 and param2 are not used. The fragment gets an empty Bundle and reads its anime
         * from the activity intent instead.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            whereToWatch().apply {
                arguments = Bundle()
            }
    }
}

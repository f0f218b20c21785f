/*
 * Shows the promotional videos for the anime carried in the host activity's intent, as a vertical
 * list. onCreateView builds the recycler and its adapter over promoArray. getList then requests
 * videos by the anime's mal_id through RestFunctions.TvVideosWorker and fills the same list in the
 * callback, so the views and adapter must already be assigned.
 */
package com.pelvotia.AnimeChart.Fragments.AnimeInfo

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Adapters.PromosViewAdpater
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Models.promo
import com.pelvotia.AnimeChart.Services.RestFunctions

class videosFragment : Fragment() {

    /**
     * The adapter holds this same list, so the callback only has to add items and notify.
     */
    private val promoArray = ArrayList<promo>()
    private lateinit var promoViewAdapter: PromosViewAdpater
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

        val view = inflater.inflate(R.layout.fragment_videos, container, false)

        val promoRecyclerView = view.findViewById<RecyclerView>(R.id.promo_recycler)
        // onCreateView can run again on the same fragment instance, so without this clear the old
        // items would show twice after the next load.
        promoArray.clear()
        promoViewAdapter = PromosViewAdpater(promoArray)
        progressBar = view.findViewById(R.id.videosPrg)
        errorText = view.findViewById(R.id.texterror2)


        promoRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        promoRecyclerView.adapter = promoViewAdapter

        getList()

        return view
    }

    private fun getList(){

        // From API 33 the typed getSerializable is used, and below that the untyped get with a
        // cast. A missing extras Bundle throws at the !! either way.
        val anime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().intent?.extras!!.getSerializable("anime", AnimeModel::class.java)
        }else{
            requireActivity().intent?.extras!!.get("anime") as AnimeModel
        }

        val req = RestFunctions()
        req.TvVideosWorker(anime!!.mal_id.toString(), progressBar) {
            // A null result shows the error text and hides the spinner. A list is appended and the
            // whole adapter is refreshed.
            if (it != null){
                promoArray.addAll(it)
                promoViewAdapter.notifyDataSetChanged()
            }else{
                errorText.visibility = View.VISIBLE
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            videosFragment().apply {
                arguments = Bundle()
            }
    }
}

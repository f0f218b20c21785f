/*
 * Shows recommendations for the current anime in a three-column grid. onCreateView resets the
 * shared recArray, wraps it in a new AnimeViewAdapter and calls loadRec. loadRec reads the
 * AnimeModel from the activity intent and asks RestFunctions.RecWorker for matches by first genre,
 * type and score. Its callback appends any results to recArray and notifies the adapter.
 */
package com.pelvotia.AnimeChart.Fragments.AnimeInfo

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.AnimeViewAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.GridItemDecoration
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import kotlin.jvm.JvmStatic

class Similar : Fragment() {
    /**
     * This list is shared with the adapter. It is cleared in onCreateView so that a recreated view
     * does not repeat earlier results, since the fragment instance and this list can outlive the
     * view.
     */
    private var recArray = arrayListOf<AnimeModel>()
    private lateinit var recyclerView:RecyclerView
    private lateinit var recAdapter: AnimeViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Empty.
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_similar, container, false)

        // Recommendations.
        recyclerView = view.findViewById(R.id.rec_view)
        recArray.clear()
        recAdapter =  AnimeViewAdapter(recArray)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.addItemDecoration(GridItemDecoration(0, 3))
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = recAdapter
        // Loading starts only after the adapter is attached, so results from the callback land in
        // the list the grid shows.
        loadRec()

        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment Similar.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Similar().apply {
                // The bundle stays empty and param1 and param2 are ignored.
                arguments = Bundle().apply {
                }
            }
    }
    private fun loadRec() {
        val jikanRest = RestFunctions()
        val animeModel: AnimeModel? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().intent.extras!!.getSerializable("anime", AnimeModel::class.java)
        } else {
            (requireActivity().intent.extras!!["anime"]) as AnimeModel
        }
        // The request is made only when there is at least one genre and a score, otherwise the
        // grid stays empty. The model must be non-null here or the assertion throws.
        if (!animeModel!!.genres.isNullOrEmpty() && animeModel.score != null){
            // Only the first genre's name is sent, along with the type and score.
            jikanRest.RecWorker(animeModel.genres[0].name,animeModel.type, animeModel.score!!) { results: ArrayList<AnimeModel>? ->
                if (results != null) {
                    recArray.addAll(results)
                    recAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}

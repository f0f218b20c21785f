/*
 * Shows one anime chart at a time in a vertical list, with a spinner choosing which of eight
 * charts to load. onCreateView builds the list and wires the spinner, then loads the top airing
 * chart by default. Each spinner pick empties chartItems, bumps request and calls one add method,
 * which asks RestFunctions for that chart and fills chartItems in its callback before refreshing
 * the adapter. The progress bar shown on a pick is hidden when the current reply brings a list, or
 * when it fails while the fragment is attached.
 */
package com.pelvotia.AnimeChart.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.ChartViewAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.skydoves.powerspinner.PowerSpinnerView

class ChartsSelector : Fragment() {
    private lateinit var chartAdapter: ChartViewAdapter
    private lateinit var progressBar: ProgressBar
    private var chartItems: ArrayList<AnimeModel> = ArrayList()
    /** Counts the charts picked; a reply for an earlier pick is dropped, so two charts never mix. */
    private var request = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v=inflater.inflate(R.layout.fragment_charts_selector, container, false)

        // onCreateView can run again for the same fragment while the field keeps its old rows, so
        // the list is emptied before a new adapter is built on it.
        chartItems.clear()

        // The list handed over here is the one the callbacks fill with addAll and then signal
        // through notifyDataSetChanged.
        chartAdapter= ChartViewAdapter(chartItems)

        progressBar=v.findViewById(R.id.chart_prg)

        val spinner: PowerSpinnerView =v.findViewById(R.id.spinnerCharts)
        // Indexes 0 to 7 map, in order, to top airing, upcoming, airing movies, all-time anime,
        // movies, OVA, ONA and specials; any other index still bumps request and shows the
        // progress bar but starts no load. Example: with request at 3, picking index 2 makes it 4,
        // so a late reply to the earlier call (which captured 3) is dropped.
        spinner.setOnSpinnerItemSelectedListener<String> { oldIndex, oldItem, newIndex, newItem ->
            chartItems.clear()
            request++

            progressBar.visibility=View.VISIBLE

            when(newIndex){
                // Notifying right after clearing removes the previous chart from the screen at
                // once, while the new one loads.
                0 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopAiringAnime()}
                1 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopUpcoming()}
                2 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopAiringMovie()}
                3 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopAnime()}
                4 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopMovie()}
                5 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopOva()}
                6 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopOna()}
                7 -> {chartItems.clear();chartAdapter.notifyDataSetChanged();addTopSpecial()}
            }
        }

        val recyclerView: RecyclerView =v.findViewById(R.id.charts_recycler)
        recyclerView.apply {
            adapter=chartAdapter
            // requireContext is valid here because the fragment is attached while its view is
            // created.
            layoutManager=LinearLayoutManager(requireContext(),RecyclerView.VERTICAL,false)
        }

        val divider= DividerItemDecoration(recyclerView.context,DividerItemDecoration.VERTICAL)
        // The !! turns a missing drawable into an exception while the view is being built.
        divider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(divider)


        // The default chart is loaded without a spinner pick, so it captures request as it stands,
        // which is 0 on the first creation.
        addTopAiringAnime()

        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChartsSelector().apply {
                // Builds the fragment with an empty arguments bundle.
                arguments = Bundle()
            }
    }

    /**
     * Snapshots request before the call; the callback compares against it, appends the rows on
     * success or shows an error toast on null, and then notifies the adapter. Used for spinner
     * index 0 and the default load.
     */
    private fun addTopAiringAnime(){
        val asked = request
        RestFunctions().getTopAiring{
            if (asked != request) return@getTopAiring
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            // This runs on both branches, so after a failure the list, already cleared by the
            // pick, is drawn empty.
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow as addTopAiringAnime, for spinner index 2.
     */
    private fun addTopAiringMovie(){
        val asked = request
        RestFunctions().getTopAiringMovies{
            if (asked != request) return@getTopAiringMovies
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 4.
     */
    private fun addTopMovie(){
        val asked = request
        RestFunctions().getTopMovies{
            if (asked != request) return@getTopMovies
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 3.
     */
    private fun addTopAnime(){
        val asked = request
        RestFunctions().getTopAnime{
            if (asked != request) return@getTopAnime
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 1.
     */
    private fun addTopUpcoming(){
        val asked = request
        RestFunctions().getTopUpcoming{
            if (asked != request) return@getTopUpcoming
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 5.
     */
    private fun addTopOva(){
        val asked = request
        RestFunctions().getTopOva{
            if (asked != request) return@getTopOva
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 6.
     */
    private fun addTopOna(){
        val asked = request
        RestFunctions().getTopOna{
            if (asked != request) return@getTopOna
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Same flow, for spinner index 7, the last entry the spinner handler maps.
     */
    private fun addTopSpecial(){
        val asked = request
        RestFunctions().getTopSpecial{
            if (asked != request) return@getTopSpecial
            if (it != null){
                progressBar.visibility=View.GONE
                chartItems.addAll(it)
            }else if(isAdded){
                progressBar.visibility=View.GONE
                Init().ToastMaker(requireContext(),getString(R.string.unknownError))
            }
            chartAdapter.notifyDataSetChanged()
        }
    }
}

/*
 * Shows Wednesday's anime schedule in a searchable vertical list, with a horizontal row of filter
 * entries above it. When the view is created, addSched fetches the day's entries through
 * RestFunctions().ScheduleWorker and fills scheduleList. It then builds genre filters from the
 * first genre of each entry and appends the premium filters. Picking a filter empties the list,
 * bumps the request counter and starts a fresh fetch whose callback keeps only matching entries.
 * Every callback compares the counter it captured with the current one and drops its result if
 * another filter was picked in the meantime.
 */
package com.pelvotia.AnimeChart.Fragments.days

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
import com.pelvotia.AnimeChart.Adapters.ScheduleViewAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.FilterModel
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class wednesday : Fragment() {

    /**
     * Handed to ScheduleViewAdapter in initView; every method here changes it in place and then
     * calls notifyDataSetChanged.
     */
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Generation counter for fetches: clearArray increments it, and each fetch captures it as
     * asked. For example, picking "Score" sets it to 1 and captures 1; picking "Night" before that
     * reply arrives sets it to 2, so the Score callback sees 1 != 2 and returns without touching
     * the list.
     */
    private var request = 0
    lateinit var scheduleAdpater:ScheduleViewAdapter

    /**
     * Filled in order: "Any genre" first, then the genres found in the data, then the premium
     * entries.
     */
    private var filterList = ArrayList<FilterModel>()
    private lateinit var filterAdapter: FilterAdapter

    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wednesday, container, false)

        // The fragment instance and this list can outlive a recreated view, so clearing here keeps
        // a second onCreateView from stacking a duplicate load onto old entries.
        scheduleList.clear()
        initView(view)
        initFilterView(view)
        // Must come after initView and initFilterView, because its callback uses progressBar,
        // scheduleAdpater and filterAdapter.
        addSched()

        return view
    }

    fun initView(view:View){
        progressBar = view.findViewById(R.id.wedPrg)

        // Calendar.WEDNESDAY tells the adapter which weekday this list represents.
        scheduleAdpater = ScheduleViewAdapter(requireContext(),
            scheduleList,Calendar.WEDNESDAY)

        var scheduleRecycle = view.findViewById<RecyclerView>(R.id.scheduleRecycle_wed)
        scheduleRecycle.setHasFixedSize(true)
        scheduleRecycle.layoutManager = LinearLayoutManager(scheduleRecycle.context, LinearLayoutManager.VERTICAL,false)
        scheduleRecycle.adapter = scheduleAdpater
        val divider = DividerItemDecoration(scheduleRecycle.context,DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        divider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        scheduleRecycle.addItemDecoration(divider)


        val searchView = view.findViewById<SearchView>(R.id.wedensday_search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener,
            android.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Text changes go to the adapter's Filter on each keystroke; returning false leaves
            // the rest of the handling to SearchView.
            override fun onQueryTextChange(newText: String?): Boolean {
                scheduleAdpater.filter.filter(newText)
                return false
            }

        })
        // Recolors the SearchView's built-in icon, text and close button to white by their
        // appcompat ids.
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).setColorFilter(Color.WHITE)
        searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text).setTextColor(Color.WHITE)
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn).setColorFilter(Color.WHITE)

    }

    fun initFilterView(view: View){
        val genreRecycler = view.findViewById<RecyclerView>(R.id.filter_recycler_wed)

        // For a free entry, "Any genre" reloads the full day and any other name filters by that
        // genre. For a premium entry, the Subscriptions screen opens unless the TinyDB int "time"
        // equals 1. Otherwise the name picks one of the filters below. Each branch calls
        // clearArray before loading, so older fetches are discarded.
        filterAdapter = FilterAdapter(filterList) {
            if (!it.isPremium) {
                if (it.filterName != "Any genre") {
                    clearArray()
                    filterByGenre(it.filterName)
                } else {
                    clearArray()
                    addSched()
                }
            } else {
                if (it.isPremium && TinyDB(context).getInt("time") != 1) {
                    requireContext().startActivity(Intent(context, Subscriptions::class.java))
                } else {
                    // Only these five names act; any other premium name leaves the list unchanged.
                    when (it.filterName) {
                        "Morning" -> {
                            clearArray()
                            filterByDay("Morning")
                        }
                        "Afternoon" -> {
                            clearArray()
                            filterByDay("Afternoon")
                        }
                        "Night" -> {
                            clearArray()
                            filterByDay("Night")
                        }
                        "Score" -> {
                            clearArray()
                            filterByScore()
                        }
                        "Evening" -> {
                            clearArray()
                            filterByDay("Evening")
                        }
                    }
                }
            }
        }
        genreRecycler.adapter = filterAdapter
        genreRecycler.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )
        val divider = DividerItemDecoration(genreRecycler.context,DividerItemDecoration.VERTICAL)
        divider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        genreRecycler.addItemDecoration(divider)
    }

    /**
     * Resets filterList to just "Any genre" before fetching, so the genre and premium entries are
     * rebuilt with each full load. A null or empty reply shows an error toast. The premium filters
     * are still appended afterwards, as long as the fragment is attached.
     */
    fun addSched(){
        filterList.clear()
        filterList.add(
            FilterModel(
                "Any genre",false)
        )
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"wednesday", requireContext()){
            if (asked != request) return@ScheduleWorker
            if (!it.isNullOrEmpty()){
                scheduleList.addAll(it)

                // The isAdded check matters because addFilter calls requireContext, which throws
                // once the fragment is detached.
                it.forEach { model ->
                    if(isAdded){
                        model.genres?.let { genres ->
                            if(genres.isNotEmpty())
                                addFilter(genres[0].name)
                        }
                    }
                }

            }
            else {
                if(isAdded) {
                    Alert().showToasterError(
                        requireActivity(),
                        "",
                        getString(R.string.unknownError)
                    )
                }
            }

            // Runs even when the fragment is detached, so scheduleAdpater must already be
            // initialised; initView guarantees this before any fetch starts.
            scheduleAdpater.notifyDataSetChanged()

            if(isAdded)
                addFilterPremium()
        }
    }

    /**
     * Adds a genre only when its name appears in R.array.genres and is not already listed. The
     * contains check builds a fresh FilterModel(name, false), so duplicates are caught only as far
     * as FilterModel's equality compares those fields.
     */
    fun addFilter(availableGenres:String){
        val genres = requireContext().resources.getStringArray(R.array.genres)

        genres.forEach {
            if(it == availableGenres){
                if(!filterList.contains(FilterModel(
                        availableGenres,false))) {
                    filterList.add(
                        FilterModel(
                            it, false
                        )
                    )
                }
            }}

        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Appends every premium entry unconditionally; this relies on addSched clearing filterList
     * first, so the entries appear once per load.
     */
    fun addFilterPremium(){
        val premiumFilters = requireContext().resources.getStringArray(R.array.premium_filter)

        premiumFilters.forEach {
            filterList.add(
                FilterModel(
                    it,true
                )
            )
        }

        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Refetches the whole day and keeps entries whose first genre equals the chosen name. This
     * matches how addFilter built the genre entries from genres[0].
     */
    fun filterByGenre(genre:String){

        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"wednesday", requireContext()){
            if (asked != request) return@ScheduleWorker
            if (it!= null) {
                it.forEach { model ->
                    if(model.genres.isNotEmpty()) {
                        if (model.genres[0].name == genre) {
                            scheduleList.add(model)
                        }
                    }
                }
            }
            else {
                if(isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }

            // The "no results" notice shows whenever nothing survived, including after the error
            // toast for a null reply.
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByScore(){

        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"wednesday", requireContext()){
            if (asked != request) return@ScheduleWorker
            if (it!= null) {
                // Scores that are missing or unparsable give a null key; in descending order these
                // come last. For example, "8.1", null, "7.5" yields 8.1, 7.5, then the null-score
                // entry.
                it.sortedByDescending { model ->
                    model.score?.toFloatOrNull()
                }.forEach { model ->
                    scheduleList.add(model)
                }
            }
            else {
                if(isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }

            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Parses each broadcast time as a 12-hour "hh:mm a" English string and buckets its 24-hour
     * value. Morning covers 0–11, Afternoon 12–15, Evening 16–20 and Night 21–23. For example,
     * "09:30 PM" gives 21 and lands in Night, and "12:15 AM" gives 0 and lands in Morning.
     */
    fun filterByDay(day:String){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"wednesday", requireContext()){
            if (asked != request) return@ScheduleWorker
            if (it!= null) {
                it.forEach { model ->
                    val inputFormat = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    val date = inputFormat.parse(model.broadcast.time);
                    val cal = Calendar.getInstance()
                    cal.time = date
                    when(day){
                        "Morning"->{
                            if(cal.get(Calendar.HOUR_OF_DAY) >= 0 && cal.get(Calendar.HOUR_OF_DAY) < 12){
                                scheduleList.add(model)
                            }
                        }

                        "Afternoon"->{
                            if(cal.get(Calendar.HOUR_OF_DAY) >= 12 && cal.get(Calendar.HOUR_OF_DAY) < 16){
                                scheduleList.add(model)
                            }
                        }
                        "Night"->{
                            if(cal.get(Calendar.HOUR_OF_DAY) >= 21 && cal.get(Calendar.HOUR_OF_DAY) < 24){
                                scheduleList.add(model)
                            }
                        }
                        "Evening"->{
                            if(cal.get(Calendar.HOUR_OF_DAY) >= 16 && cal.get(Calendar.HOUR_OF_DAY) < 21){
                                scheduleList.add(model)
                            }
                        }
                    }

                }
            }
            else {
                if(isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }

            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Incrementing request here is what invalidates callbacks still in flight. The empty list is
     * redrawn at once, while the new fetch runs.
     */
    private fun clearArray(){
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            wednesday().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

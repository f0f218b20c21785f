/*
 * Shows the Monday airing schedule as a list that can be searched by text and narrowed with a
 * horizontal row of filters. onCreateView wires the list, search box and filter row, then addSched
 * fetches the whole day through RestFunctions.ScheduleWorker, fills scheduleList and rebuilds the
 * filter row from the genres it finds plus the premium entries. Tapping a filter empties
 * scheduleList through clearArray, fetches the day again and keeps only the matches by genre,
 * broadcast hour or score order. The request counter lets only the newest fetch write into the
 * list.
 */
package com.pelvotia.AnimeChart.Fragments.days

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
import com.pelvotia.AnimeChart.Adapters.ScheduleViewAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.FilterModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class monday : Fragment() {

    /**
     * Built over scheduleList itself, not a copy, so every add or clear on that list is followed
     * by notifyDataSetChanged on this adapter.
     */
    lateinit var scheduleAdpater: ScheduleViewAdapter
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Counts filter changes, and each fetch callback compares it with the value it captured.
     * Example: tap Score (request becomes 1), then Morning (2) before Score's reply arrives;
     * Score's callback sees 1 != 2 and returns without touching the list.
     */
    private var request = 0
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * Backs filterAdapter, and addSched clears and refills it each time it runs.
     */
    private var filterList: ArrayList<FilterModel> = ArrayList()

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
        val view = inflater.inflate(R.layout.fragment_monday, container, false)

        // Fields outlive the view when it is recreated for the same fragment, so the old rows are
        // dropped before the fetch appends the day again.
        scheduleList.clear()
        // Order matters: addSched uses progressBar, scheduleAdpater and filterAdapter, which the
        // two init calls create.
        initView(view)
        initFilterView(view)
        addSched()
        return view
    }

    fun initView(view: View){
        progressBar = view.findViewById(R.id.mondayPrg)
        // The adapter is given Calendar.MONDAY along with the shared list.
        scheduleAdpater = ScheduleViewAdapter(requireContext(), scheduleList, Calendar.MONDAY)
        val recyclerView = view.findViewById<RecyclerView>(R.id.scheduleRecycle_monday)
        recyclerView.setHasFixedSize(true)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)

        recyclerView.adapter = scheduleAdpater

        val itemDecor = DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL)
        itemDecor.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(itemDecor)

        val searchView = view.findViewById<SearchView>(R.id.monday_search)
        searchView.apply {
            setOnQueryTextListener(@SuppressLint("RestrictedApi")
            object: SearchView.OnQueryTextListener, android.widget.SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                // Each keystroke goes to the adapter's own Filter; returning false leaves the
                // SearchView's default handling in place.
                override fun onQueryTextChange(newText: String?): Boolean {
                    scheduleAdpater.filter.filter(newText)
                    return false
                }

            })
        }

        // The appcompat SearchView's inner icon, text field and close button are found by the
        // library's ids and turned white.
        val magImage: ImageView =
            searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
        magImage.setColorFilter(Color.WHITE)
        val search_text =
            searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)
        search_text.setTextColor(Color.WHITE)
        val close_image =
            searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        close_image.setColorFilter(Color.WHITE)
    }

    fun initFilterView(view: View){

        val recyclerView = view.findViewById<RecyclerView>(R.id.filter_recycler_mon)
        // Free filters need no check: "Any genre" reloads the full day, and any other free name is
        // treated as a genre. Each branch calls clearArray first, so the old rows disappear and
        // pending replies are discarded.
        filterAdapter = FilterAdapter(filterList){
            model: FilterModel ->
            if(!model.isPremium){
                when(model.filterName){
                    "Any genre" -> {
                        clearArray()
                        addSched()
                    }

                    else -> {
                        clearArray()
                        filterByGenre(model.filterName)
                    }
                }
            }
            else{
                // Premium filters run only when TinyDB holds 1 under "time"; otherwise the
                // Subscriptions screen opens. A premium name outside the five cases does nothing
                // and keeps the current list.
                if(model.isPremium && TinyDB(context).getInt("time") == 1) {
                    when (model.filterName) {
                        "Morning" -> {
                            clearArray()
                            filterByDay("Morning")
                        }
                        "Afternoon" -> {
                            clearArray()
                            filterByDay("Afternoon")
                        }

                        "Score" -> {
                            clearArray()
                            filterByScore()
                        }
                        "Night" -> {
                            clearArray()
                            filterByDay("Night")
                        }
                        "Evening" -> {
                            clearArray()
                            filterByDay("Evening")
                        }
                    }
                }
                else{
                    requireContext().startActivity(Intent(context, Subscriptions::class.java))
                }
            }
        }
        recyclerView.apply {
            adapter = filterAdapter
            layoutManager =
                LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            val itemDecor = DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL)
            itemDecor.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
            addItemDecoration(itemDecor)

        }


    }

    /**
     * Does not bump request itself; the filter path calls clearArray before it, while the first
     * load relies on request still being 0.
     */
    fun addSched(){
        filterList.clear()
        filterList.add(FilterModel("Any genre", false))

        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "monday", requireContext()){
            if (asked != request) return@ScheduleWorker
            // Rows are appended, not replaced. Each show's first genre is offered as a filter, but
            // only while attached, because addFilter calls requireContext.
            if(it != null && it.isNotEmpty()){
                scheduleList.addAll(it)
                for(model in it) {
                    if (isAdded) {
                        val genresList = model.genres

                        if(genresList != null && genresList.isNotEmpty()){
                            val genre = model.genres[0].name
                            addFilter(genre)
                        }
                    }
                }

                }
            else{
                // A null or empty reply both count as failure here and show an error toast.
                if(isAdded){
                    Alert().showToasterError(requireActivity(), "", getString(R.string.unknownError))
                }
            }
            scheduleAdpater.notifyDataSetChanged()
            if (isAdded) {
                // Premium entries are appended after the genres, so they always sit at the end of
                // the row.
                addFilterPremium()
            }
            }
        }

    /**
     * Only names found in R.array.genres become filters. The duplicate check depends on
     * FilterModel equality, comparing against an entry whose premium flag is false.
     */
    fun addFilter(availableGenres: String){ // add genres to filter list

        val genres = requireContext().resources.getStringArray(R.array.genres)
        for(item in genres){
            if(item == availableGenres){
                if(!filterList.contains(FilterModel(availableGenres, false))) {
                    filterList.add(FilterModel(item, false))
                }
            }
        }

        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Marked premium so the click handler sends them through the subscription check.
     */
    fun addFilterPremium(){ // add premium filters to filter list
        val premiumFilters = requireContext().resources.getStringArray(R.array.premium_filter)

        for(item in premiumFilters){
            filterList.add(FilterModel(item, true))
        }


        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Compares only the first genre, the same one addFilter used, so each genre filter matches at
     * least the show that produced it. Example: a show with [Action, Comedy] appears under
     * "Action" but not under "Comedy".
     */
    fun filterByGenre(genre: String) {

        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "monday", requireContext()) {
            if (asked != request) return@ScheduleWorker
            if (it != null) {
                for(item in it){
                    if(item.genres.isNotEmpty() && item.genres[0].name == genre){
                        scheduleList.add(item)
                    }
                }
            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            // Reached after a failed fetch as well, since the list stays empty then.
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }
    fun filterByScore() {

        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "monday", requireContext()) {
            if (asked != request) return@ScheduleWorker
            if (it != null) {
                // Scores are parsed as floats, and missing or non-numeric ones become null, which
                // sorts last in descending order. Example: "8.1", null, "7.5" gives 8.1, 7.5, then
                // the null one.
                for(item in it.sortedByDescending { it.score?.toFloatOrNull() }){
                    scheduleList.add(item)
                }
            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }
    /**
     * Groups shows by broadcast hour: Morning is 0–11, Afternoon 12–15, Evening 16–20 and Night
     * 21–23, so every hour falls in exactly one group.
     */
    fun filterByDay(day: String) {

        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "monday", requireContext()) {
            if (asked != request) return@ScheduleWorker
            if (it != null) {
                for(item in it){
                    val time = item.broadcast.time
                    // Broadcast times are read as 12-hour text with an English AM/PM marker.
                    // Example: "07:30 PM" gives hour 19 and lands in Evening; "12:05 AM" gives
                    // hour 0 and lands in Morning.
                    val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    val dateObj: Date = sdf.parse(time)
                    val cal = Calendar.getInstance()
                    cal.time = dateObj

                    // HOUR_OF_DAY is the 24-hour field, which the hour ranges below assume.
                    val hour = cal.get(Calendar.HOUR_OF_DAY);

                    when(day){
                        "Morning"->{
                            if (hour in 0..11){
                                scheduleList.add(item)
                            }
                        }
                        "Afternoon"->{
                            if (hour in 12..15){
                                scheduleList.add(item)
                            }
                        }
                        "Night"->{
                            if (hour in 21..23){
                                scheduleList.add(item)
                            }
                        }
                        "Evening"->{
                            if (hour in 16..20){
                                scheduleList.add(item)
                            }
                        }
                    }


                }
            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }
    /**
     * Bumping request here makes any reply still in flight discard itself, and the immediate
     * notify empties the visible list before the new fetch returns.
     */
    private fun clearArray() {
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            monday().apply {
                arguments = Bundle().apply {

                }
            }
    }
}

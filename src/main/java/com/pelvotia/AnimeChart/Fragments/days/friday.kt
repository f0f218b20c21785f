/*
 * Shows the Friday anime schedule as a vertical list, with a search box and a horizontal row of
 * filter chips above it. Every load calls RestFunctions().ScheduleWorker for "friday", and its
 * callback appends results to scheduleList, which the schedule adapter holds directly, then
 * notifies the adapter. Genre chips come from the first genre of each loaded show, kept only if it
 * appears in the genres array, and the premium filters are added after them. Tapping a chip first
 * calls clearArray, which empties the list and bumps request so callbacks from earlier loads are
 * dropped, and then starts a new filtered load.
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
import java.util.Locale

class friday : Fragment() {
    /**
     * Built over scheduleList itself, so rows appended to that list appear once
     * notifyDataSetChanged is called.
     */
    internal lateinit var scheduleAdpater: ScheduleViewAdapter
    internal var scheduleList = ArrayList<AnimeModel>()
    /**
     * Generation counter for loads. Each load captures it, and its callback returns early if the
     * value has changed. Example: addSched captures 0, the user taps a chip, clearArray raises it
     * to 1, and the late addSched callback sees 0 != 1 and adds nothing.
     */
    private var request = 0
    private lateinit var progressBar: ProgressBar
    private lateinit var filterAdapter: FilterAdapter
    /**
     * Chip models shared with filterAdapter. addSched resets it to a single "Any genre" entry.
     */
    private var filterList = ArrayList<FilterModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_friday,container,false)
        progressBar = view.findViewById(R.id.fridayPrg)
        // scheduleList is a field, so it outlives the view. Clearing it here keeps a recreated
        // view from showing rows twice when addSched appends again.
        scheduleList.clear()

        scheduleAdpater = ScheduleViewAdapter(
            requireContext(),
            scheduleList,
        Calendar.FRIDAY)
        val recyclerView = view.findViewById<RecyclerView>(R.id.scheduleRecycle_friday)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = scheduleAdpater
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)

        val search = view.findViewById<SearchView>(R.id.friday_search)
        // Only onQueryTextChange does any work. Each keystroke is passed to the adapter's filter,
        // and returning false leaves the default handling to the SearchView.
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener,
            android.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                scheduleAdpater.filter.filter(newText)
                return false
            }

        })
        // Looks up the SearchView's built-in icon and text views by their androidx ids and turns
        // them white.
        val magImage = search.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
        magImage.setColorFilter(Color.WHITE)
        val search_text = search.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)
        search_text.setTextColor(Color.WHITE)
        val search_close_btn = search.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        search_close_btn.setColorFilter(Color.WHITE)

        // Must run before addSched, because the load callback calls addFilter and
        // addFilterPremium, which use the lateinit filterAdapter.
        initFilterView(view)

        addSched()

        return view
    }
    fun initFilterView(view: View){
        val filter_recycler = view.findViewById<RecyclerView>(R.id.filter_recycler_fri)

        // Premium chips filter only when the stored "time" int is 1; otherwise the tap opens
        // Subscriptions. A premium name not listed in the when does nothing. Any non-premium chip
        // other than "Any genre" filters by that genre.
        filterAdapter = FilterAdapter(filterList){ filter: FilterModel ->
            if(filter.isPremium){
                if(TinyDB(context).getInt("time") != 1){
                    val intent = Intent(context,Subscriptions::class.java)
                    requireContext().startActivity(intent)
                }else{
                    when(filter.filterName){
                        "Score" -> {
                            clearArray()
                            filterByScore()
                        }
                        "Morning" -> {

                            clearArray()
                            filterByDay("Morning")
                        }
                        "Afternoon" -> {
                            clearArray()
                            filterByDay("Afternoon")
                        }
                        "Evening" -> {
                            clearArray()
                            filterByDay("Evening")
                        }
                        "Night" -> {
                            clearArray()
                            filterByDay("Night")
                        }
                    }
                }
            }else{
                if(filter.filterName != "Any genre"){
                    clearArray()
                    filterByGenre(filter.filterName)
                }else{
                    // "Any genre" reloads the full day. addSched also rebuilds the chip list from
                    // scratch.
                    clearArray()
                    addSched()
                }
            }
        }
        filter_recycler.adapter = filterAdapter
        filter_recycler.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        val dividerItemDecoration = DividerItemDecoration(filter_recycler.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        filter_recycler.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Loads the whole Friday schedule. Genre chips are rebuilt from the response, and the premium
     * chips are appended on every callback, even after an empty or null response, which only shows
     * an error toast.
     */
    fun addSched(){
        filterList.clear()
        filterList.add(FilterModel("Any genre",false))
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"friday",requireContext()){ response ->
            if (asked != request) return@ScheduleWorker
            if(!response.isNullOrEmpty()){
                scheduleList.addAll(response)
                for(i in response){
                    // addFilter calls requireContext, which throws once the fragment is detached,
                    // so chips are added only while it is attached.
                    if(isAdded){
                        if(!i.genres.isNullOrEmpty()){
                            addFilter(i.genres[0].name)
                        }
                    }
                }
            }else{
                if(isAdded){
                    Alert().showToasterError(
                        requireActivity(),
                        "",
                        getString(R.string.unknownError)
                    )
                }
            }
            scheduleAdpater.notifyDataSetChanged()
            if(isAdded){
                addFilterPremium()
            }
        }
    }

    /**
     * Adds a chip only when the genre matches an entry in the genres array. The contains check
     * compares against a FilterModel with isPremium false, using FilterModel's own equality.
     */
    fun addFilter(availableGenres: String){
        val genres = requireContext().resources.getStringArray(R.array.genres)
        for(i in genres){
            if(i == availableGenres)
                if(!filterList.contains(FilterModel(availableGenres,false))){
                    filterList.add(FilterModel(i,false))
                }
        }
        filterAdapter.notifyDataSetChanged()

    }

    /**
     * Appends every entry of premium_filter as a premium chip, after the genre chips already in
     * the list.
     */
    fun addFilterPremium(){
        val premiumFilters = requireContext().resources.getStringArray(R.array.premium_filter)
        for(i in premiumFilters){
            filterList.add(FilterModel(i,true))
        }
        filterAdapter.notifyDataSetChanged()

    }

    /**
     * Refetches the full day and keeps only shows whose first genre equals the given name. A null
     * response gives an error toast. A response with no matches leaves the list empty, and the
     * check below then shows the "no results" info.
     */
    fun filterByGenre(genre: String){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"friday",requireContext()){ response ->
            if (asked != request) return@ScheduleWorker
            if(response != null){
                for(i in response){
                    if(i.genres.isNotEmpty()){
                        if(i.genres[0].name.equals(genre)){
                            scheduleList.add(i)
                        }
                    }
                }
            }else{
                if(isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByScore(){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"friday",requireContext()){ response ->
            if (asked != request) return@ScheduleWorker
            if(response != null){
                // The score strings become nullable floats, and nulls sort last when descending.
                // Example: "8.1", null, "7.5" give 8.1, 7.5, then the null-scored show.
                for(i in response.sortedByDescending { it.score?.toFloatOrNull() }){
                    scheduleList.add(i)
                }
            }else{
                if(isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Refetches the day and keeps shows whose broadcast hour falls in the named part of the day.
     * The hour is read as HOUR_OF_DAY from the parsed time.
     */
    fun filterByDay(day: String){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"friday",requireContext()){ response ->
            if (asked != request) return@ScheduleWorker
            if(response != null){
                for(i in response){
                    val time = i.broadcast.time
                    // Parses a 12-hour English time. Example: "09:30 PM" gives HOUR_OF_DAY 21,
                    // which falls under "Night". A string that doesn't match "hh:mm a" makes parse
                    // throw.
                    val date = SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(time)
                    val cal = Calendar.getInstance()
                    cal.time = date!!
                    val hour_of_day = cal[Calendar.HOUR_OF_DAY]
                    // The four ranges, 0–11, 12–15, 16–20 and 21–23, cover all 24 hours with no
                    // overlap, so each show lands in exactly one part of the day.
                    when(day){
                        "Morning" -> {
                            if(hour_of_day in 0..11){
                                scheduleList.add(i)
                            }
                        }
                        "Afternoon" -> {
                            if(hour_of_day in 12..15){
                                scheduleList.add(i)
                            }
                        }
                        "Evening" -> {
                            if(hour_of_day in 16..20){
                                scheduleList.add(i)
                            }
                        }
                        "Night" -> {
                            if(hour_of_day in 21..23){
                                scheduleList.add(i)
                            }
                        }
                    }
                }
            }else{
                if(isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            if(isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Called before each filtered load. Emptying the list first means the new callback's rows
     * replace the old ones. Raising request makes callbacks from any load still in flight return
     * without adding rows.
     */
    private fun clearArray(){
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    /**
     * Neither param1 nor param2 is stored. The fragment gets an empty arguments Bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String,param2: String) =
            friday().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

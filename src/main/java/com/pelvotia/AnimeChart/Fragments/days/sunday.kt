/*
 * Shows the Sunday anime schedule as a searchable list with a horizontal bar of filters. Each load
 * or filter goes through RestFunctions().ScheduleWorker, whose callback appends results to
 * scheduleList and refreshes ScheduleViewAdapter. A tap on a filter first calls clearArray, which
 * empties the list and advances the request counter, and then starts a new fetch. Each callback
 * compares the counter it captured with the current one, so a reply that arrives after a newer
 * filter was chosen is dropped. The first full load also rebuilds filterList from the genres it
 * finds, followed by the premium filters.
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
import com.pelvotia.AnimeChart.Classes.genresModel
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions
import com.pelvotia.AnimeChart.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class sunday : Fragment() {

    /**
     * This list backs scheduleAdpater, so code that changes it must then call notifyDataSetChanged
     * on the adapter.
     */
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Each fetch records this counter when it starts, and clearArray advances it. A callback whose
     * recorded value no longer matches belongs to a superseded filter and must not add rows.
     */
    private var request = 0
    lateinit var scheduleAdpater :ScheduleViewAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * The filter bar shows this list in order: "Any genre" first, then the genres found in the
     * data, then the premium filters.
     */
    private var filterList = ArrayList<FilterModel>()
    private lateinit var filterAdapter: FilterAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_sunday, container, false)
        // The fragment instance and its list can outlive a destroyed view, so the list is emptied
        // here to keep rows from an earlier view out of the new load.
        scheduleList.clear()
        initView(rootView)
        initFilterView(rootView)
        addSched()
        return rootView
    }

    fun initView(view: View) {
        progressBar = view.findViewById(R.id.sundayPrg)
        // The adapter receives the same list object, so appending to scheduleList here is enough
        // to feed it.
        scheduleAdpater = ScheduleViewAdapter(requireContext(),scheduleList,Calendar.SUNDAY)
        view.findViewById<RecyclerView>(R.id.scheduleRecycle_sunday).apply{
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
            adapter = scheduleAdpater
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
            addItemDecoration(dividerItemDecoration)
        }
        val searchView = view.findViewById<SearchView>(R.id.sunday_search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing narrows only the rows already in scheduleList and starts no new fetch.
                scheduleAdpater.filter.filter(newText)
                return false
            }

        })
        // These are the SearchView's own child views, looked up by their ids and tinted white so
        // they show on the screen's background.
        val searchIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
        searchIcon.setColorFilter(Color.WHITE)
        val textView = searchView.findViewById<TextView>(R.id.search_src_text)
        textView.setTextColor(Color.WHITE)
        val closeIcon = searchView.findViewById<ImageView>(R.id.search_close_btn)
        closeIcon.setColorFilter(Color.WHITE)

    }

    fun initFilterView(view: View) {
        val filterRecycler = view.findViewById<RecyclerView>(R.id.filter_recycler_sun)
        // Every branch that changes the list calls clearArray before its fetch. This empties the
        // old rows and also makes any reply still in flight go stale.
        filterAdapter = FilterAdapter(filterList){filter ->
            if (!filter.isPremium) {
                // "Any genre" reloads the whole unfiltered day, and any other free filter keeps
                // only shows whose first genre matches its name.
                if (filter.filterName != "Any genre") {
                    clearArray()
                    filterByGenre(filter.filterName)
                } else {
                    clearArray()
                    addSched()
                }
            } else {
                // Premium filters lead to the subscription screen unless the stored "time" flag is 1
                if (filter.isPremium && TinyDB(context).getInt("time") != 1) {
                    val intent = Intent(context, Subscriptions::class.java)
                    requireContext().startActivity(intent)
                    // Returning here leaves the current list and the pending requests as they are.
                    return@FilterAdapter
                }
                // A premium name not listed here does nothing.
                when (filter.filterName) {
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
                    "Score" -> {
                        clearArray()
                        filterByScore()
                    }
                }
            }
        }
        filterRecycler.adapter = filterAdapter
        filterRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL,false)
        val dividerItemDecoration = DividerItemDecoration(filterRecycler.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        filterRecycler.addItemDecoration(dividerItemDecoration)
    }

    /**
     * This is the full, unfiltered load. Besides filling the list, it rebuilds the filter bar with
     * "Any genre", then every genre seen in the data, then the premium filters.
     */
    fun addSched() {
        filterList.clear()
        filterList.add(FilterModel("Any genre",false))
        // For example, if a user picks a filter during this fetch, clearArray raises request from
        // 0 to 1. This callback still holds 0 and returns without adding rows.
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"sunday",requireContext()){
            if (asked != request) return@ScheduleWorker
            // The toast's isAdded check matters because requireActivity and getString throw once
            // the fragment is detached, and network replies can arrive after that.
            if (it != null && it.isNotEmpty()){
                scheduleList.addAll(it)
                for (anime in it) {
                    if (this.isAdded){
                        if (!anime.genres.isNullOrEmpty()){
                            // Only each show's first genre becomes a filter, which matches how
                            // filterByGenre matches shows.
                            addFilter(anime.genres[0].name)
                        }
                    }
                }
            } else{
                if (this.isAdded){
                    Alert().showToasterError(requireActivity(),"",getString(R.string.unknownError))
                }
            }
            scheduleAdpater.notifyDataSetChanged()
            if (this.isAdded){
                // The premium filters are appended after the genres, so they always come last in
                // the bar.
                addFilterPremium()
            }
        }
    }

    /**
     * Each name in R.array.premium_filter becomes a filter marked premium, and a tap on one goes
     * through the subscription check first.
     */
    fun addFilterPremium(){
        val array = requireContext().resources.getStringArray(R.array.premium_filter)
        for (f in array){
            filterList.add(FilterModel(f,true))
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Refetches the whole day and keeps only the shows whose broadcast hour falls in the chosen
     * slot.
     */
    fun filterByDay(day:String) {
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"sunday",requireContext()){ response ->
            if (asked != request) return@ScheduleWorker
            if (response != null){
                for (anime in response) {
                    var isMorning :Boolean
                    var isAfternoon :Boolean
                    var isEvening :Boolean
                    var isNight :Boolean
                    // Broadcast times are read as 12-hour text with an AM/PM marker.
                    // Locale.ENGLISH makes "AM" and "PM" parse whatever the device language is.
                    val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    val animeDate = sdf.parse(anime.broadcast.time)
                    val cal = Calendar.getInstance()
                    cal.time = animeDate
                    // HOUR_OF_DAY turns 12-hour text into 0–23. For example, "09:30 PM" gives 21
                    // and counts as Night, "12:00 PM" gives 12 and counts as Afternoon, and "12:15
                    // AM" gives 0 and counts as Morning.
                    val hours = cal.get(Calendar.HOUR_OF_DAY)

                    when (day) {
                        "Morning" -> {
                            // The four slots cover 0–23 with no gaps or overlap, so any parsed
                            // time lands in exactly one of them.
                            isMorning = (hours in 0..11)
                            if (isMorning) { scheduleList.add(anime) }
                        }
                        "Afternoon" -> {
                            isAfternoon = (hours in 12..15)
                            if (isAfternoon) { scheduleList.add(anime) }
                        }
                        "Evening" -> {
                            isEvening = (hours in 16..20)
                            if (isEvening) { scheduleList.add(anime) }
                        }
                        "Night" -> {
                            isNight = (hours in 21..23)
                            if (isNight) { scheduleList.add(anime) }
                        }
                    }
                }
            } else {
                if (this.isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            // The info toast fires only when the list is still empty after the callback, meaning
            // nothing matched or the fetch failed.
            if (this.isAdded && scheduleList.isEmpty()){ Alert().showToasterInfo(requireActivity(),"Hmmm...", getString(R.string.no_results)) }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByScore(){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar,"sunday",requireContext()){
            if (asked != request) return@ScheduleWorker
            if (it != null){
                // Scores are text. Kotlin puts null keys below all numbers, so null scores and
                // scores that don't parse fall to the end. For example, "8.1", null, "7.5" sorts
                // to 8.1, 7.5, null.
                val sortedByScore = it.sortedByDescending { it.score?.toFloatOrNull() }
                for (s in sortedByScore) {
                  scheduleList.add(s)
                }
            } else {
                if (this.isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            if (this.isAdded && scheduleList.isEmpty()){ Alert().showToasterInfo(requireActivity(),"Hmmm...", getString(R.string.no_results)) }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByGenre(genre:String) {
        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "sunday", this.requireContext()) {
            if (asked != request) return@ScheduleWorker
            var animeGenre: genresModel
            if (it != null) {
                for (anime in it) {
                    // A show with no genres can never match a genre filter.
                    if(anime.genres.isNotEmpty()) {
                        animeGenre = anime.genres[0]
                        // This is an exact string comparison against the tapped filter's name,
                        // which addFilter took from a show's first genre.
                        if (animeGenre.name == genre) {
                            scheduleList.add(anime)
                        }
                    }
                }
            } else {
                if (this.isAdded){
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                }
            }
            if (this.isAdded && scheduleList.isEmpty()){ Alert().showToasterInfo(requireActivity(),"Hmmm...", getString(R.string.no_results)) }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun addFilter(availableGenres:String) {

        // A genre is offered only if it appears in R.array.genres, so genres from the server that
        // aren't in that array get no filter.
        val array = requireContext().resources.getStringArray(R.array.genres)
        for (f in array){
            // This duplicate check relies on FilterModel's equality, comparing against a
            // non-premium model with the same name.
            if (f == availableGenres && !filterList.contains(FilterModel(availableGenres,false))){
                filterList.add(FilterModel(f,false))
            }
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * This is called before every filtered fetch, so the new results replace the old rows instead
     * of adding to them.
     */
    private fun clearArray(){
        scheduleList.clear()
        // Raising the counter marks every callback still in flight as stale, so it returns without
        // touching the list.
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {
        /**
         * This builds a sunday with an empty arguments Bundle, and param1 and param2 are not
         * stored.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            sunday().apply {
                arguments = Bundle().apply {

                }
            }
    }
}

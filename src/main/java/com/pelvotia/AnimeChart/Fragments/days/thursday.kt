/*
 * Fetches the Thursday schedule through RestFunctions.ScheduleWorker, fills scheduleList and
 * refreshes a ScheduleViewAdapter, while a horizontal FilterAdapter row offers genre filters built
 * from the loaded shows plus premium filters. Picking a filter clears the list with clearArray and
 * starts a new fetch that appends only the matching shows. Each fetch records the current request
 * counter, and its callback returns early if clearArray has changed the counter since, so an older
 * response never mixes into a newer filter's results. onCreateView must run initView and
 * initFilterView before addSched, because the callbacks use the progress bar and both adapters
 * that those methods assign.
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
import java.util.Date
import java.util.Locale

class thursday : Fragment() {
    private lateinit var progressBar: ProgressBar
    /**
     * Rows shown by scheduleAdpater. Every load appends to this list, so it must be emptied first
     * (by onCreateView or clearArray), or shows would repeat.
     */
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Generation counter for fetches. clearArray increments it, and each callback compares it with
     * the value captured at call time. For example, a genre fetch started at 2 is dropped if a
     * score filter moves the counter to 3 before the response arrives.
     */
    private var request = 0
    /**
     * Filters shown by filterAdapter, rebuilt by addSched: "Any genre" first, then the genres
     * found in the data, then the premium entries.
     */
    private var filterList = ArrayList<FilterModel>()
    private lateinit var filterAdapter: FilterAdapter
    lateinit var scheduleAdpater: ScheduleViewAdapter

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            thursday().apply {
                // The arguments bundle is left empty, and neither parameter is stored.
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
        val view = inflater.inflate(R.layout.fragment_thursday, container, false)

        // The fragment instance keeps this list when only its view is recreated, so clearing it
        // here stops a second load from showing every show twice.
        scheduleList.clear()
        // Order matters here. addSched's callback uses progressBar and scheduleAdpater from
        // initView, and addFilter needs filterAdapter from initFilterView.
        initView(view)
        initFilterView(view)
        addSched()
        return view
    }

    private fun initView(view: View) {
        val searchView: SearchView = view.findViewById(R.id.thursday_search)
        progressBar = view.findViewById(R.id.thursdayPrg)
        scheduleAdpater = ScheduleViewAdapter(
            requireContext(),
            scheduleList, Calendar.THURSDAY
        )
        val rv: RecyclerView = view.findViewById(R.id.scheduleRecycle_thursday)
        // This tells RecyclerView that adapter changes don't alter its own size, so it can skip
        // re-measuring itself.
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(rv.context, RecyclerView.VERTICAL, false)
        rv.adapter = scheduleAdpater

        val divider = DividerItemDecoration(rv.context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        rv.addItemDecoration(divider)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each keystroke is filtered through the adapter's Filter. Returning false in both
                // callbacks leaves the SearchView's default behaviour in place.
                scheduleAdpater.filter.filter(newText)
                return false
            }

        })

        // These ids belong to the AppCompat SearchView's internal icon and text views. Tinting
        // them white styles the search bar without a custom layout.
        searchView.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(Color.WHITE)
        searchView.findViewById<TextView>(R.id.search_src_text).setTextColor(Color.WHITE)
        searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(Color.WHITE)
    }

    fun initFilterView(view: View) {
        val filterRec: RecyclerView = view.findViewById(R.id.filter_recycler_thu)

        // Free filters either reload the full schedule ("Any genre") or run a genre fetch. A
        // premium name outside the five handled below falls through the when and leaves the list
        // as it is.
        filterAdapter = FilterAdapter(filterList) { filter ->
            if (!filter.isPremium) {
                if (filter.filterName != "Any genre") {
                    // clearArray runs before every fetch, so the old rows disappear and the
                    // request counter moves on, which discards any response still pending.
                    clearArray()
                    filterByGenre(filter.filterName)
                } else {
                    clearArray()
                    addSched()
                }
            } else {
                if (filter.isPremium) {
                    // premium filters are only applied when unlocked, otherwise the subscription screen opens
                    val tinyDB = TinyDB(context)
                    // Only a stored value of exactly 1 counts as unlocked. A missing or different
                    // value sends the user to Subscriptions instead.
                    if (tinyDB.getInt("time") == 1) {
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
                    } else {
                        requireContext().startActivity(Intent(context, Subscriptions::class.java))
                    }
                }
            }
        }
        filterRec.adapter = filterAdapter
        filterRec.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val divider = DividerItemDecoration(filterRec.context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        filterRec.addItemDecoration(divider)
    }

    fun addSched() {
        // Resets the filters to just "Any genre". Genre and premium filters are appended again
        // when the response arrives, so reloading doesn't stack copies of them.
        filterList.clear()
        filterList.add(FilterModel("Any genre", false))
        // Snapshot of the counter. If a filter is tapped before this response comes back, the
        // callback returns without touching either list.
        val asked = request
        RestFunctions().ScheduleWorker(progressBar, "thursday", requireContext()) { schedule ->
            if (asked != request) return@ScheduleWorker
            if (schedule != null && schedule.isNotEmpty()) {
                // scheduleList is not cleared here: onCreateView empties it before the first load,
                // and the "Any genre" filter clears it through clearArray before calling this again.
                scheduleList.addAll(schedule)
                // Only the first genre of each show becomes a filter. isAdded guards addFilter's
                // requireContext in case the fragment was detached before the response arrived.
                schedule.forEach { anime ->
                    if (isAdded) {
                        val genres = anime.genres
                        if (genres != null && genres.isNotEmpty()) {
                            addFilter(genres[0].name)
                        }
                    }
                }

            } else {
                // A null or empty response shows an error toast, but only while the fragment is
                // attached, because requireActivity throws otherwise.
                if (isAdded) {
                    Alert().showToasterError(requireActivity(), "", getString(R.string.unknownError))
                }
            }
            scheduleAdpater.notifyDataSetChanged()
            if (isAdded) {
                // Premium filters are appended after the genre filters, once per completed full
                // load.
                addFilterPremium()
            }
        }
    }

    fun addFilter(availableGenres: String) {
        // Only names listed in R.array.genres become filters, so a show whose first genre is
        // missing from that array adds nothing. Duplicates are skipped by the contains check,
        // which depends on how FilterModel defines equality.
        val genres = requireContext().resources.getStringArray(R.array.genres)
        for (genre in genres) {
            if (genre == availableGenres) {
                if (!filterList.contains(FilterModel(availableGenres, false))) {
                    filterList.add(FilterModel(genre, false))
                }
            }
        }
        filterAdapter.notifyDataSetChanged()
    }

    fun addFilterPremium() {
        // Each entry from R.array.premium_filter is added with isPremium set to true, which routes
        // its click through the unlock check.
        val filters = requireContext().resources.getStringArray(R.array.premium_filter)
        filters?.forEach { filter ->
            filterList.add(FilterModel(filter, true))
        }
        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Re-fetches the whole day and keeps only shows whose first genre exactly equals the chosen
     * one. A show that lists that genre second is left out.
     */
    fun filterByGenre(genre: String) {
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "thursday", requireContext()
        ) { schedule ->
            if (asked != request) return@ScheduleWorker
            if (schedule != null) {
                schedule.forEach { anime ->
                    if (anime.genres.isNotEmpty()) {
                        val firstGenre = anime.genres[0].name
                        if (firstGenre == genre) {
                            scheduleList.add(anime)
                        }
                    }
                }

            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            // The info toast appears only when nothing was appended. This includes a failed fetch,
            // which has already shown its own error toast.
            if (isAdded && scheduleList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByScore() {
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "thursday", requireContext()
        ) { schedule ->
            if (asked != request) return@ScheduleWorker
            if (schedule != null) {
                // Scores arrive as text. toFloatOrNull turns missing or unparseable ones into
                // null, and descending order puts nulls after the numbers: "8.1", null, "7.5"
                // becomes 8.1, 7.5, null.
                schedule.sortedByDescending { it.score?.toFloatOrNull() }.forEach {
                    scheduleList.add(it)
                }
            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if (isAdded && scheduleList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByDay(day: String) {
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "thursday", requireContext()
        ) { schedule ->
            if (asked != request) return@ScheduleWorker
            if (schedule != null) {
                schedule.forEach {
                    val time = it.broadcast.time
                    // broadcast.time is read as 12-hour text with an English AM/PM marker, and
                    // HOUR_OF_DAY turns it into 0 to 23. For example, "07:30 PM" gives 19, which
                    // is Evening, and "12:15 AM" gives 0, which is Morning.
                    val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    val dt: Date = sdf.parse(time)
                    val cal = Calendar.getInstance()
                    cal.time = dt

                    val hours = cal.get(Calendar.HOUR_OF_DAY)

                    // keep only shows broadcast within the chosen part of the day
                    when (day) {
                        "Morning" -> {
                            // The four ranges cover 0 to 23 without overlap, so each parsed show
                            // lands in exactly one part of the day.
                            if (hours in 0..11) {
                                scheduleList.add(it)
                            }
                        }
                        "Afternoon" -> {
                            if (hours in 12..15) {
                                scheduleList.add(it)
                            }
                        }
                        "Evening" -> {
                            if (hours in 16..20) {
                                scheduleList.add(it)
                            }
                        }
                        "Night" -> {
                            if (hours in 21..23) {
                                scheduleList.add(it)
                            }
                        }
                    }
                }
            } else {
                if (isAdded) {
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if (isAdded && scheduleList.isEmpty()) {
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    /**
     * Empties the list, advances the request counter so any pending callback is ignored, and
     * refreshes the adapter so the old rows vanish while the next fetch runs.
     */
    private fun clearArray() {
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }
}

/*
 * Shows the anime airing on one weekday, fetched under the name "saturday", in a searchable
 * vertical list with a horizontal row of filter entries above it. onCreateView builds both lists
 * and starts addSched, which fills scheduleList, turns the results' genres into filter entries and
 * then appends the premium entries. Tapping a filter calls clearArray and fetches the whole day
 * again, keeping only the items that match a genre or an hour band, or reordering them by score.
 * Both lists are changed in place and refreshed with notifyDataSetChanged. The shared request
 * counter lets a fetch callback drop its result when a newer filter has started since.
 */
package com.pelvotia.AnimeChart.Fragments.days

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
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

class saturday: Fragment()
{
    /**
     * Every loader appends to this list rather than replacing it, so it has to be cleared before
     * each new fetch.
     */
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Generation counter that only clearArray increments. Each fetch copies it before starting,
     * and its callback discards the result if the value has moved since.
     */
    private var request = 0
    /**
     * Rebuilt by addSched: "Any genre" first, then the genres found in the results, then the
     * premium entries.
     */
    private var filterList = ArrayList<FilterModel>()
    /**
     * Handed to every ScheduleWorker call made by this fragment.
     */
    private lateinit var progressBar : ProgressBar
    private lateinit var filterAdapter: FilterAdapter

    lateinit var scheduleAdpater : ScheduleViewAdapter

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val view = inflater.inflate(R.layout.fragment_saturday, container, false)
        // The fragment instance can outlive its view, so the list is emptied before a new adapter
        // is bound to it. Otherwise items from an earlier view would show again.
        scheduleList.clear()
        initView(view)
        initFilterView(view)
        // This must run after initView and initFilterView, because addSched uses progressBar and
        // its callback updates filterAdapter.
        addSched()
        return view
    }

    private fun initView(view: View)
    {
        progressBar = view.findViewById(R.id.saturdayPrg)
        scheduleAdpater = ScheduleViewAdapter(requireContext(), scheduleList, Calendar.SATURDAY)
        val scheduleRecycler : RecyclerView = view.findViewById(R.id.scheduleRecycle_saturday)
        scheduleRecycler.setHasFixedSize(true)
        scheduleRecycler.layoutManager =
            LinearLayoutManager(scheduleRecycler.context, LinearLayoutManager.VERTICAL,false)
        scheduleRecycler.adapter = scheduleAdpater
        val itemDecoration = DividerItemDecoration(scheduleRecycler.context,DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        scheduleRecycler.addItemDecoration(itemDecoration)
        val searchView : SearchView = view.findViewById(R.id.saturday_search)
        // Listener for searching
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke, including one that empties the field, runs the adapter's filter
                // over the loaded items. Returning false keeps the SearchView's default handling.
                scheduleAdpater.filter.filter(newText)
                return false
            }
        })
        // Tints the SearchView's built-in magnifier icon, query text and close button white,
        // looking each up by its AppCompat id.
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon).setColorFilter(Color.WHITE)
        searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text).setTextColor(Color.WHITE)
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn).setColorFilter(Color.WHITE)
    }

    fun initFilterView(view: View)
    {
        val filterRecycle : RecyclerView = view.findViewById(R.id.filter_recycler_sat)
        // Entries that are not premium are genres or "Any genre". A premium entry opens
        // Subscriptions unless the int stored under "time" equals 1, and otherwise it is
        // dispatched by its name.
        filterAdapter = FilterAdapter(filterList) { filterModel ->
            // If not premium filter
            if (!filterModel.isPremium)
            {
                // "Any genre" resets the screen by reloading the full day through addSched, which
                // also rebuilds the filter row.
                if (filterModel.filterName != "Any genre")
                {
                    // Clear current list
                    clearArray()
                    // clearArray runs first, so the request value this fetch copies is already the
                    // new one.
                    filterByGenre(filterModel.filterName)
                }
                else
                {
                    clearArray()
                    addSched()
                }
            }
            else if (filterModel.isPremium && TinyDB(context).getInt("time") != 1)
            {
                // If not premium member, open subscriptions
                requireContext().startActivity(Intent(context, Subscriptions::class.java))
            }
            else
            {
                // A premium name other than these four does nothing, and the current list stays as
                // it is.
                when (filterModel.filterName)
                {
                    "Score" ->{
                        clearArray()
                        filterByScore()
                    }
                    "Morning" ->
                    {
                        clearArray()
                        filterByDay("Morning")
                    }
                    "Afternoon" ->
                    {
                        clearArray()
                        filterByDay("Afternoon")
                    }
                    "Evening" ->
                    {
                        clearArray()
                        filterByDay("Evening")
                    }
                    "Night" ->
                    {
                        clearArray()
                        filterByDay("Night")
                    }
                }
            }
        }
        filterRecycle.adapter = filterAdapter
        filterRecycle.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val itemDecoration = DividerItemDecoration(filterRecycle.context,DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        filterRecycle.addItemDecoration(itemDecoration)
    }

    // Add schedule into list
    fun addSched()
    {
        // The filter row is rebuilt on every full load, so the genre entries follow the latest
        // results.
        filterList.clear()
        filterList.add(FilterModel("Any genre",isPremium = false))
        // For example, request is 0 when this fetch starts. If the user then taps a genre,
        // clearArray raises it to 1. When this result arrives late, 0 != 1 and it is dropped.
        val asked = request
        RestFunctions()
            .ScheduleWorker(progressBar,"saturday",requireContext()) { list: ArrayList<AnimeModel>? ->
                if (asked != request) return@ScheduleWorker
                if (list != null && list.isNotEmpty())
                {
                    scheduleList.addAll(list)
                    Log.i("Logger",scheduleList.toString())

                    for (i in list)
                    {
                        // Genre filtering
                        if (isAdded)
                        {
                            i.genres?.let {
                                // Only the first genre of each item becomes a filter entry.
                                if (it.isNotEmpty()) addFilter(it[0].name)
                            }
                        }
                    }
                }
                else if (isAdded)
                    // A null or empty result shows an error toast instead of filling the list.
                    Alert().showToasterError(requireActivity(), "", getString(R.string.unknownError))
                scheduleAdpater.notifyDataSetChanged()
                // The premium entries are appended after the genre entries, even when the fetch
                // failed.
                if (isAdded) addFilterPremium()
            }
    }

    /**
     * Adds the name only if it appears in the genres string array and no equal FilterModel is
     * already in the list. A genre reported by two shows therefore yields one entry, and a name
     * outside the array yields none. The adapter is refreshed on every call.
     */
    fun addFilter(availableGenres: String)
    {
        // Create a list with all available genres
        val genres = requireContext().resources.getStringArray(R.array.genres)

        // Check if available is in genre list
        for (i in genres)
            if (i == availableGenres && !filterList.contains(FilterModel(availableGenres,isPremium = false)))
                filterList.add(FilterModel(i,isPremium = false))

        filterAdapter.notifyDataSetChanged()
    }

    fun addFilterPremium()
    {
        // Each premium_filter entry is appended with isPremium true. The click handler matches
        // these by name ("Score", "Morning" and so on).
        val premium = requireContext().resources.getStringArray(R.array.premium_filter)
        for (i in premium)
            filterList.add(FilterModel(i,isPremium = true))
        filterAdapter.notifyDataSetChanged()
    }

    fun filterByGenre(genre: String)
    {
        val asked = request
        RestFunctions()
            .ScheduleWorker(progressBar,"saturday",requireContext()) { list: ArrayList<AnimeModel>? ->
                if (asked != request) return@ScheduleWorker
                if (list != null)
                {
                    for (i in list)
                    {
                        // Only an item's first genre is compared, by exact string equality with
                        // the tapped filter name.
                        if (i.genres.isNotEmpty() && i.genres[0].name == genre)
                            scheduleList.add(i)
                    }
                }
                else if (isAdded)
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                // After any filter, an empty list shows a "no results" notice.
                if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
                scheduleAdpater.notifyDataSetChanged()
            }
    }

    fun filterByScore()
    {
        val asked = request
        RestFunctions()
            .ScheduleWorker(progressBar,"saturday",requireContext()) { list: ArrayList<AnimeModel>? ->
                if (asked != request) return@ScheduleWorker
                if (list != null)
                {
                    try {
                        // Scores that do not parse as a float become null keys, and a descending
                        // sort places them last. For example, "8.5", null and "7.1" are ordered as
                        // 8.5, 7.1, null.
                        for (i in list.sortedByDescending { it.score?.toFloatOrNull() })
                            scheduleList.add(i)
                    }catch (e: Exception)
                    {
                        // Any exception here is only logged, and the callback still goes on to the
                        // empty check and the refresh.
                        Log.i("Logger",e.message.toString())
                    }
                }
                else if (isAdded)
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
                scheduleAdpater.notifyDataSetChanged()
            }
    }

    fun filterByDay(day: String)
    {
        val asked = request
        RestFunctions()
            .ScheduleWorker(progressBar,"saturday",requireContext()) { list: ArrayList<AnimeModel>? ->
                if (asked != request) return@ScheduleWorker
                if (list != null)
                {
                    for (i in list)
                    {
                        val time = i.broadcast.time
                        // The pattern reads a 12-hour clock with an English AM/PM marker, and
                        // HOUR_OF_DAY turns it into 0–23. For example, "09:30 PM" gives 21, so the
                        // item counts as Night, and "12:05 AM" gives 0, so it counts as Morning.
                        val simpleDateFormat = SimpleDateFormat("hh:mm a",Locale.ENGLISH)
                        val date = simpleDateFormat.parse(time)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val hours = calendar.get(Calendar.HOUR_OF_DAY)
                        // The four bands, 0–11, 12–15, 16–20 and 21–23, cover every hour exactly
                        // once.
                        when(day)
                        {
                            "Morning" ->
                            {
                                if (hours in 0..11)
                                    scheduleList.add(i)
                            }
                            "Afternoon" -> {
                                if (hours in 12..15)
                                    scheduleList.add(i)
                            }
                            "Evening" -> {
                                if (hours in 16..20)
                                    scheduleList.add(i)
                            }
                            "Night" -> {
                                if (hours in 21..23)
                                    scheduleList.add(i)
                            }
                        }
                    }
                }
                else if (isAdded)
                    Init().ToastMaker(requireContext(),getString(R.string.unknownError))
                if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(requireActivity(),"Hmmm...",getString(R.string.no_results))
                scheduleAdpater.notifyDataSetChanged()
            }
    }

    /**
     * Empties the list, starts a new request generation so any fetch still running is ignored, and
     * redraws the list. It must run before the next fetch copies request.
     */
    private fun clearArray()
    {
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            saturday().apply {
                arguments = Bundle().apply {

                }
            }
    }
}

/*
 * Shows Tuesday's anime schedule as a searchable vertical list, with a horizontal row of filter
 * chips above it. When the view is created, the list is emptied and both RecyclerViews are wired,
 * then addSched fetches the day through RestFunctions.ScheduleWorker, fills scheduleList and
 * builds chips from each entry's first genre plus the premium filters. Tapping a chip empties the
 * list and starts a new fetch that keeps only matching entries: by genre, by broadcast hour band,
 * or everything sorted by score. The request counter is the shared state that ties these together:
 * clearArray bumps it, and every fetch callback drops its result if the counter changed since
 * launch.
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
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.Subscriptions
import com.pelvotia.AnimeChart.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class tuesday : Fragment() {
    private lateinit var progressBar: ProgressBar
    lateinit var scheduleAdpater: ScheduleViewAdapter
    /**
     * The same list object is handed to ScheduleViewAdapter; every fetch callback refills it in
     * place and then calls notifyDataSetChanged.
     */
    var scheduleList = ArrayList<AnimeModel>()
    /**
     * Generation counter, changed only by clearArray. Each fetch captures it as asked. For
     * example, tapping Morning and then Score moves it 0 to 1 to 2, so the Morning reply, captured
     * at 1, is ignored.
     */
    private var request = 0
    /**
     * Chip models. addSched clears this list and rebuilds it with "Any genre" first.
     */
    private var filterList = ArrayList<FilterModel>()
    private lateinit var filterAdapter: FilterAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_tuesday, container, false)
        // The fragment instance, and so this field, can outlive its view, so clearing here keeps a
        // recreated view from appending the schedule a second time.
        scheduleList.clear()
        initView(rootView)
        initFilterView(rootView)
        // Must follow initView and initFilterView, because it passes progressBar at once and its
        // callback uses the lateinit adapters.
        addSched()
        return rootView
    }

    fun initView(view: View) {
        progressBar = view.findViewById(R.id.tuesdayPrg)
        scheduleAdpater = ScheduleViewAdapter(requireContext(), scheduleList, Calendar.TUESDAY)
        val recyclerView = view.findViewById<RecyclerView>(R.id.scheduleRecycle_tuesday)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = scheduleAdpater
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        // The non-null assertion throws if the divider drawable resolves to null.
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        val searchBox = view.findViewById<SearchView>(R.id.tuesday_search)
        searchBox.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke runs the adapter's Filter on the current entries. Returning false
                // leaves the SearchView's own handling in place.
                scheduleAdpater.filter.filter(newText)
                return false
            }
        })
        // Looks up the SearchView's internal views by their appcompat ids to tint the text, search
        // icon and close button white.
        val searchSrcTextView = searchBox.findViewById<TextView>(R.id.search_src_text)
        val magImage = searchBox.findViewById<ImageView>(R.id.search_mag_icon)
        magImage.setColorFilter(Color.WHITE)
        searchSrcTextView.setTextColor(Color.WHITE)
        val closeButton = searchBox.findViewById<ImageView>(R.id.search_close_btn)
        closeButton.setColorFilter(Color.WHITE)
    } //end of initView

    fun initFilterView(view: View) {
        val fltrView = view.findViewById<RecyclerView>(R.id.filter_recycler_tue)
        // The lambda receives the tapped FilterModel. Every branch that fetches calls clearArray
        // first, so the list is emptied and replies from older fetches are invalidated before the
        // new one starts.
        filterAdapter = FilterAdapter(filterList) { holder ->
            if (!holder.isPremium) {
                if (holder.filterName != "Any genre") {
                    clearArray()
                    filterByGenre(holder.filterName)

                } else {
                    clearArray()
                    addSched()
                }
            } else {
                if (holder.isPremium) {
                    // Premium filters are only usable with an active subscription
                    if (TinyDB(context).getInt("time") == 1) {
                        // Premium chips act only when TinyDB holds 1 under "time". A name not
                        // listed here does nothing and leaves the list as it is.
                        when (holder.filterName) {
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
                        // Without that flag, no fetch happens and the Subscriptions screen opens
                        // over the unchanged list.
                        requireContext().startActivity(
                            Intent(
                                context,
                                Subscriptions::class.java
                            )
                        )
                    }
                }

            }
        }
        fltrView.adapter = filterAdapter
        fltrView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        val dividerItemDecoration = DividerItemDecoration(
            fltrView.context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        fltrView.addItemDecoration(dividerItemDecoration)
    }
    /**
     * Clears filterList but not scheduleList or request, so callers must empty the list first:
     * onCreateView does it directly, and the "Any genre" chip does it through clearArray.
     */
    fun addSched() {
        filterList.clear()
        filterList.add(FilterModel("Any genre", false))
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "tuesday",
            requireContext()
        ) { result ->
            if (asked != request) return@ScheduleWorker
            // A null or empty result gives the same error toast. The premium chips are still
            // appended below.
            if (!result.isNullOrEmpty()) {
                scheduleList.addAll(result)
                // Only each entry's first genre becomes a chip. The isAdded check guards
                // addFilter's requireContext, which throws once the fragment is detached.
                for (r in result) {
                    if (isAdded) {
                        if (!r.genres.isNullOrEmpty()) {
                            addFilter(r.genres[0].name)
                        }
                    }
                }
            } else {
                if (isAdded) {
                    Alert().showToasterError(
                        requireActivity(),
                        "",
                        getString(R.string.unknownError)
                    )
                }
            }

            scheduleAdpater.notifyDataSetChanged()
            // Chip order ends up as "Any genre", then genres in order of first appearance, then
            // the premium filters.
            if(isAdded){addFilterPremium()}
        }
    }

    /**
     * Adds a chip only for a name listed in R.array.genres. The contains check depends on
     * FilterModel's equals to skip a name already present. For first genres Action, Comedy,
     * Action, the chips become Any genre, Action, Comedy.
     */
    fun addFilter(availableGenres: String){
        val arrayGenres = requireContext().resources.getStringArray(R.array.genres)
        for (i in arrayGenres){
            if(i == availableGenres) {
                if (!filterList.contains(FilterModel(availableGenres,false))) {
                    filterList.add(FilterModel(i, false))
                }
            }
        }
        filterAdapter.notifyDataSetChanged()
    }
    fun addFilterPremium(){
        // Appended on every call. This does not double up because addSched clears filterList
        // before the fetch that leads here.
        val premiumFilters = requireContext().resources.getStringArray(R.array.premium_filter)
        for (i in premiumFilters){
            filterList.add(FilterModel(i, true))
        }

        filterAdapter.notifyDataSetChanged()
    }

    /**
     * Fetches the whole day again and keeps entries whose first genre equals the chip name
     * exactly, which matches how addFilter built the chips from genres[0].
     */
    fun filterByGenre(genre: String){
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "tuesday",
            requireContext()
        ) { result ->
            if (asked != request) return@ScheduleWorker
            // A null result gives an error toast. An empty result skips the loop and falls through
            // to the no-results notice below.
            if(result != null){
                for (i in result){
                    if (i.genres.isNotEmpty()) {
                        if (i.genres[0].name == genre) {
                            scheduleList.add(i)
                        }
                    }
                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            // Shown whenever nothing was added, whether nothing matched or the fetch failed.
            if (isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }

            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByScore(){
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "tuesday",
            requireContext()
        ) { result ->
            if (asked != request) return@ScheduleWorker
            if(result != null){
                // toFloatOrNull gives null for a missing or unparsable score, and nulls compare
                // lowest, so they sort last. For example, "8.1", null and "7.5" come out as 8.1,
                // 7.5, null.
                val sortedAnimes : List<AnimeModel> = result.sortedByDescending {it.score?.toFloatOrNull() }
                for (i in sortedAnimes){
                    scheduleList.add(i)
                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if (isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun filterByDay(day : String){
        val asked = request
        RestFunctions().ScheduleWorker(
            progressBar,
            "tuesday",
            requireContext()
        ) { result ->
            if (asked != request) return@ScheduleWorker
            if(result != null){
                for (i in result) {
                    // Reads a 12-hour English time. "09:30 PM" gives HOUR_OF_DAY 21, which is
                    // Night, and "12:15 AM" gives 0, which is Morning.
                    val time = SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(i.broadcast.time)
                    val cal: Calendar = Calendar.getInstance()
                    cal.time = time
                    val hr = cal[Calendar.HOUR_OF_DAY]


                    // The bands 0–11, 12–15, 16–20 and 21–23 cover each hour of the day exactly
                    // once.
                    when (day) {
                        "Morning" -> {
                            if (hr in 0..11) {
                                scheduleList.add(i)
                            }
                        }
                        "Afternoon" -> {
                            if (hr in 12..15) {
                                scheduleList.add(i)
                            }
                        }
                        "Evening" -> {
                            if (hr in 16..20) {
                                scheduleList.add(i)
                            }
                        }
                        "Night" -> {
                            if (hr in 21..23) {
                                scheduleList.add(i)
                            }
                        }
                    }
                }
            }else{
                if (isAdded){
                    Init().ToastMaker(requireContext(), getString(R.string.unknownError))
                }
            }
            if (isAdded && scheduleList.isEmpty()){
                Alert().showToasterInfo(requireActivity(), "Hmmm...", getString(R.string.no_results))
            }
            scheduleAdpater.notifyDataSetChanged()

        }
    }

    /**
     * Empties the list and refreshes the adapter, so the view shows empty while the new fetch
     * runs. The increment makes any pending callback's captured asked value stale.
     */
    private fun clearArray(){
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            tuesday().apply {
                arguments = Bundle().apply {
                }
            }
    }
}

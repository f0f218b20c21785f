/*
 * Shows today's anime schedule in a list, with four text buttons that each refetch the day's
 * schedule through RestFunctions().ScheduleWorker and keep the entries whose broadcast hour fits a
 * window around the current hour. A pressed button turns itself white and the other three
 * R.color.back, then calls clearArray, which empties the shared scheduleList, bumps the request
 * counter and refreshes the adapter before the new fetch starts. Each fetch captures the counter
 * when it starts, and its callback drops its result if another button was pressed since, so only
 * the latest choice fills the list. Text typed in the search box is handed to the adapter's
 * filter.
 */
package com.pelvotia.AnimeChart.Fragments.days

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Adapters.ScheduleViewAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.JvmStatic

class Today : Fragment() {
    /**
     * Shared buffer that every fetch callback appends to; it is given to the adapter, and each
     * change is followed by notifyDataSetChanged.
     */
    private var scheduleList = ArrayList<AnimeModel>()
    /**
     * Request counter; only clearArray increments it, and each fetch compares the value it
     * captured against it before touching scheduleList.
     */
    private var request = 0
    private lateinit var airedButton: TextView
    private lateinit var allButton: TextView
    private lateinit var nextAiredButton: TextView
    private lateinit var subButton: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var scheduleAdpater: ScheduleViewAdapter
    private lateinit var mRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments.apply {
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.fragment_today, container, false)
        progressBar = view.findViewById(R.id.todayPrg)
        airedButton = view.findViewById(R.id.btn_today_aired)
        nextAiredButton = view.findViewById(R.id.btn_today_next)
        allButton = view.findViewById(R.id.btn_today_all)
        subButton = view.findViewById(R.id.btn_today_sub)

        // The All button starts highlighted to match the unfiltered addSched load issued further
        // down.
        allButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

        // The fragment object can outlive its view, so clearing here keeps a recreated view from
        // showing entries appended by an earlier view.
        scheduleList.clear()
        // getCurrentDay gives Calendar's day-of-week number, 1 for Sunday through 7 for Saturday.
        scheduleAdpater = ScheduleViewAdapter(requireContext(), scheduleList, getCurrentDay())

        mRecyclerView = view.findViewById(R.id.scheduleRecycle_today)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.adapter = scheduleAdpater
        val itemDecor = DividerItemDecoration(mRecyclerView.context, DividerItemDecoration.VERTICAL)
        // The !! makes a missing divider drawable throw instead of silently drawing no dividers.
        itemDecor.setDrawable(requireActivity().getDrawable(R.drawable.divider)!!)
        mRecyclerView.addItemDecoration(itemDecor)

        val searchView: SearchView = view.findViewById(R.id.today_search)
        // The listener object implements both the AndroidX and the framework query listener
        // interfaces; the two methods below satisfy both.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener,
            android.widget.SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets the SearchView carry out its default submit behaviour.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The filter runs on every keystroke.
                scheduleAdpater.filter.filter(newText)
                return false
            }
        })
        // The icon and text views inside the SearchView are found by AppCompat's resource ids and
        // tinted white.
        val magnifyingGlass =
            searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
        magnifyingGlass.setColorFilter(Color.WHITE)
        val textView = searchView.findViewById<TextView>(androidx.appcompat.R.id.search_src_text)
        textView.setTextColor(Color.WHITE)
        val closeButton = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        closeButton.setColorFilter(Color.WHITE)


        // The first load does not go through clearArray, so it captures whatever value request
        // already holds.
        addSched()
        allButton.setOnClickListener {
            allButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            airedButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            subButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            nextAiredButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))

            clearArray()
            addSched()
        }
        nextAiredButton.setOnClickListener {
            nextAiredButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            allButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            airedButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            subButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            clearArray()
            onlyAiredNext()
        }

        airedButton.setOnClickListener {
            airedButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            allButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            subButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            nextAiredButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))

            clearArray()
            onlyAired()
        }
        subButton.setOnClickListener {
            subButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            allButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            airedButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))
            nextAiredButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.back))

            clearArray()
            onlyAiredSub()
        }

        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onlyAiredSub() {
        val asked = request
        // Keeps shows whose broadcast hour plus 2 is below the current hour, comparing whole hours
        // only. Example: "01:30 PM" gives hour 13; at 16:10 the check is 15 < 16, so it is kept;
        // at 15:59 it is 15 < 15, so it is not.
        RestFunctions().ScheduleWorker(progressBar, getCurrentDayName(), requireContext()) { animelist ->
            if (asked != request) return@ScheduleWorker
            if (animelist != null) {
                val cal: Calendar = Calendar.getInstance()
                val broadcastTime: Calendar = Calendar.getInstance()
                // The pattern reads 12-hour times with an AM/PM marker; Locale.ENGLISH keeps "AM"
                // and "PM" parseable whatever the device language.
                val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                for (i in animelist) {
                    // Only the hour of the parsed time is used below; the date part is ignored.
                    broadcastTime.time = sdf.parse(i.broadcast.time)!!
                    if (broadcastTime[Calendar.HOUR_OF_DAY] + 2 < cal[Calendar.HOUR_OF_DAY]
                    ) {
                        scheduleList.add(i)
                    }
                }

            } else {
                if (isAdded) {
                    Init().ToastMaker(
                        requireContext(),
                        getString(R.string.unknownError)
                    )
                }
            }
            // This info toast also appears after the error toast when the fetch fails, because the
            // list is then empty too. The isAdded check skips the toast if the callback arrives
            // after the fragment has been detached.
            if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(
                requireActivity(),
                "Try Later",
                getString(R.string.no_sub)
            )
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onlyAiredNext() {
        val asked = request
        RestFunctions().ScheduleWorker(progressBar, getCurrentDayName(), requireContext()) { animelist ->
            if (asked != request) return@ScheduleWorker
            if (animelist != null) {
                val cal: Calendar = Calendar.getInstance()
                val broadcastTime: Calendar = Calendar.getInstance()
                val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                for (i in animelist) {
                    broadcastTime.time = sdf.parse(i.broadcast.time)!!
                    // Hours until broadcast, negative if it is earlier today.
                    val hour: Int = broadcastTime[Calendar.HOUR_OF_DAY] - cal[Calendar.HOUR_OF_DAY]
                    // Keeps broadcasts from the current hour up to three hours ahead. Example: at
                    // 14:20, hours 14 to 17 pass, and 18 gives a difference of 4 and is dropped. A
                    // show in the current hour is kept even if its minute has already passed.
                    if (broadcastTime[Calendar.HOUR_OF_DAY] >= cal[Calendar.HOUR_OF_DAY]
                        && hour <= 3
                    ) {
                        scheduleList.add(i)
                    }
                }

            } else {
                if (isAdded) {
                    Init().ToastMaker(
                        requireContext(),
                        getString(R.string.unknownError)
                    )
                }
            }
            if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(
                requireActivity(),
                "Hmmm...",
                getString(R.string.no_next)
            )
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addSched(){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar, getCurrentDayName(), requireContext()) { animelist ->
            if (asked != request) return@ScheduleWorker
            if (animelist != null) {
                // The All view appends the whole day's list without any time check.
                scheduleList.addAll(animelist)
            } else {
                if (isAdded) {
                    Init().ToastMaker(
                        requireContext(),
                        getString(R.string.unknownError)
                    )
                }
            }
            // The refresh also runs on failure, so the list shows whatever clearArray left, which
            // is empty.
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun onlyAired(){
        val asked = request
        RestFunctions().ScheduleWorker(progressBar, getCurrentDayName(), requireContext()) { animelist ->
            if (asked != request) return@ScheduleWorker
            if (animelist != null) {
                val cal: Calendar = Calendar.getInstance()
                val broadcastTime: Calendar = Calendar.getInstance()
                val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                for (i in animelist) {
                    broadcastTime.time = sdf.parse(i.broadcast.time)!!
                    // Keeps only broadcasts in an earlier hour; a show in the current hour is
                    // excluded even if it has already started.
                    if (broadcastTime[Calendar.HOUR_OF_DAY] < cal[Calendar.HOUR_OF_DAY]
                    ) {
                        scheduleList.add(i)
                    }
                }

            } else {
                if (isAdded) {
                    Init().ToastMaker(
                        requireContext(),
                        getString(R.string.unknownError)
                    )
                }
            }
            if (isAdded && scheduleList.isEmpty()) Alert().showToasterInfo(
                requireActivity(),
                "Try Later",
                getString(R.string.no_aired)
            )
            scheduleAdpater.notifyDataSetChanged()
        }
    }

    fun getCurrentDay(): Int {
        // Uses the device's default time zone and locale.
        return Calendar.getInstance()[Calendar.DAY_OF_WEEK]
    }


    fun getCurrentDayName(): String {
        // Maps the day number to a name by index: day 1 is "SUNDAY" at index 0. The name is
        // lowercased, for example "monday", before it is sent as the day parameter.
        return arrayOf(
            "SUNDAY",
            "MONDAY",
            "TUESDAY",
            "WEDNESDAY",
            "THURSDAY",
            "FRIDAY",
            "SATURDAY"
        )[getCurrentDay() - 1].lowercase()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun clearArray() {
        // Emptying the list before incrementing request means a stale callback finds an empty list
        // and returns without adding to it. Example: addSched captures 0, the user taps Aired and
        // request becomes 1, and the old callback sees 0 != 1 and returns.
        scheduleList.clear()
        request++
        scheduleAdpater.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) = Today().apply {
            arguments = Bundle()
        }
    }
}

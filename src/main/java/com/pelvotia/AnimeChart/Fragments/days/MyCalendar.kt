/*
 * Shows the logged-in user's weekly anime schedule as a seven-day timetable, and lets the user
 * open, remove or export entries. onCreateView binds the views and buttons and starts
 * updateCalendar for a logged-in user. After a fixed delay it hides the progress bar and hands
 * scheduleList to the table. updateCalendar turns each returned AnimeModel into a ScheduleEntity
 * with an end time, a day index from dayPicker and a color from getRandomColor, then redraws the
 * table. Clicking an entry opens AnimeInfo, and a long press goes through showRemoveAlert, which
 * asks for confirmation before calling RestFunctions.removeCal.
 */
package com.pelvotia.AnimeChart.Fragments.days

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.pelvotia.AnimeChart.AnimeInfo
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.User.Classes.UserManager
import com.pelvotia.AnimeChart.mintable.MinTimeTableView
import com.pelvotia.AnimeChart.mintable.model.ScheduleEntity
import com.pelvotia.AnimeChart.mintable.tableinterface.OnScheduleClickListener
import com.pelvotia.AnimeChart.mintable.tableinterface.OnScheduleLongClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Fragment whose state is the three views bound in onCreateView plus scheduleList, which both the
 * fetch callback and the delayed table setup read. The views are lateinit, so updateCalendar must
 * run only after onCreateView has bound them, or reading table throws.
 */
class MyCalendar : Fragment() {

    private lateinit var table: MinTimeTableView
    private lateinit var weekOfTheYear: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * The order Mon to Sun matches the indexes 0–6 returned by dayPicker, so "Sat" sits at index
     * 5, just as "Saturday" maps to 5.
     */
    private var days: Array<String> = arrayOf(
        "Mon",
        "Tue",
        "Wed",
        "Thu",
        "Fri",
        "Sat",
        "Sun"
    )
    /**
     * Filled by updateCalendar's callback and read by the delayed runnable in onCreateView; both
     * pass this same list to table.updateSchedules.
     */
    private val scheduleList = ArrayList<ScheduleEntity>()
    private var data = ArrayList<AnimeModel>()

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
        val view = inflater.inflate(R.layout.fragment_my_calendar, container, false)

        table = view.findViewById(R.id.mSchedTable)
        weekOfTheYear = view.findViewById(R.id.weekOfTheYear)
        progressBar = view.findViewById(R.id.mCalendar_prg)

        val btnFaqCalendar: ImageView = view.findViewById(R.id.btnFaqCalendar)
        // Opens the FAQ help page in a browser through Init().OpenBrowser.
        btnFaqCalendar.setOnClickListener {
            Init().OpenBrowser(
                requireContext(),
                "https://help.example/faq/faqC.html"
            )
        }

        val btnExportCalendar: ImageView = view.findViewById(R.id.btnExportCalendar)
        btnExportCalendar.setOnClickListener {
            // Export needs a logged-in user; without one, the login prompt in the outer else
            // branch is shown instead.
            val currentUser = UserManager().getCurrentUser(requireContext())
            if (currentUser != null) {
                val zone = "+09:00"
                // When the stored "timeZone" preference is "local" (also the default when unset),
                // the device's current UTC offset is formatted with the "ZZZZZ" pattern; any other
                // stored value sends the fixed zone string instead.
                val timeZone: String = if (TinyDB(this.context).getString("timeZone", "local")
                        .equals("local")
                ) {
                    SimpleDateFormat("ZZZZZ", Locale.getDefault())
                        .format(System.currentTimeMillis())
                } else {
                    zone
                }

                // Only a stored "time" value of 1 opens the export; any other value leads to the
                // prompt offering a video ad.
                val isPremium = TinyDB(requireContext()).getInt("time")

                if (isPremium == 1) {
                    // The export page receives the user's id, a fixed t=1 flag and the chosen zone
                    // as query parameters.
                    Init().OpenBrowser(
                        requireContext(),
                        "https://export.example/gen/exportCalendar.php?k=" + UserManager().getCurrentUser(
                            requireContext()
                        )!!.user_id + "&t=1&tz=$timeZone"
                    )
                } else {
                    Alert().showNativeAlert(
                        requireActivity(),
                        "Premium feature",
                        "Do you want to watch a video Ad to unlock this feature ?",
                        "Reward_Ads_2",
                        R.drawable.ic_baseline_diamond_24_yellow
                    )
                }
            } else {
                Alert().showNativeAlert(
                    requireActivity(),
                    "Login Required",
                    "Please login in order to export  your Calendar",
                    "Redirect_Login",
                    R.drawable.ic_baseline_error_24_theme
                )
            }

        }


        // The week number comes from the default Calendar, whose first day of week and
        // week-counting rules follow the device locale, so the same date can show a different
        // number on another locale.
        weekOfTheYear.text = "WEEK " + getCurrentWeekYear().toString()

        // The fragment object can outlive its view, so without this a recreated view would add a
        // second set of entries to the list.
        scheduleList.clear()
        val currentUser = UserManager().getCurrentUser(requireContext())
        // Without a logged-in user no fetch starts, and the table appears empty once the delay
        // ends.
        if (currentUser != null) {
            updateCalendar(
                UserManager().getCurrentUser(requireContext())!!.user_id,
                UserManager().getCurrentUser(
                    requireContext()
                )!!.token
            )
        }


        // The table is shown two seconds after the view is created. updateCalendar fills
        // scheduleList asynchronously and draws the entries again when the calendar arrives.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            progressBar.visibility = View.GONE
            table.visibility = View.VISIBLE
            // The table receives the seven day labels before any schedules are drawn. If the fetch
            // has not returned yet, the list passed next is empty or partial, and updateCalendar
            // redraws it later.
            table.initTable(days)
            table.updateSchedules(scheduleList)
        }, 2000)

        table.setOnScheduleClickListener(object : OnScheduleClickListener {
            override fun scheduleClicked(entity: ScheduleEntity) {
                // The entity carries the full AnimeModel, which AnimeInfo receives under the
                // "anime" key.
                val intent = Intent(context, AnimeInfo::class.java)
                intent.putExtra("anime", entity.animeModel)
                requireContext().startActivity(intent)
            }

        })

        table.setOnScheduleLongClickListener(object : OnScheduleLongClickListener {
            override fun scheduleLongClicked(entity: ScheduleEntity) {
                // The entity's originId is passed as the id to remove, together with the current
                // user's id and token.
                showRemoveAlert(
                    requireActivity(),
                    "Remove Schedule Entity",
                    "Do you want to remove this entity : ${entity.scheduleName} ?",
                    entity.originId.toString(),
                    UserManager().getCurrentUser(requireContext())!!.user_id,
                    UserManager().getCurrentUser(requireContext())!!.token,
                    R.drawable.ic_baseline_error_24_theme
                )
            }

        })

        return view;
    }

    /**
     * Fetches the user's calendar with RestFunctions.getCalendar and, in the callback, appends one
     * entry per show to scheduleList before redrawing the table. A null result instead hides the
     * progress bar and shows an error toast.
     */
    fun updateCalendar(user_id: String, token: String) {

        RestFunctions().getCalendar(user_id, token, requireContext()) { data ->

            if (data != null) {


                // count is the position within this response and becomes the entity id.
                // onCreateView empties scheduleList before the fetch, so each view shows one copy.
                for ((count, i) in data.withIndex()) {

                    // The calendar's times are 24-hour ("18:30"); "HH" also reads "12:30" as noon,
                    // where "hh" gave 00:30. Only the hour and minute are used.
                    val sdf = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                    val d = sdf.parse(i.broadcast.time)
                    // Holding the parsed time in a Calendar lets added minutes carry into the
                    // hour: a start of 18:50 plus 25 minutes ends at 19:15.
                    val cal = Calendar.getInstance()
                    cal.time = d

                    // Episodes of 20 minutes or less (or with an unreadable duration) get a 25 minute slot
                    try {
                        // A duration of "24" gives a 24-minute slot, so 18:30 ends at 18:54. "12"
                        // gives 18:55, and a value that toInt rejects lands in the catch with the
                        // same 25 minutes.
                        val dr = i.duration.toInt()
                        if (dr > 20) {
                            cal.add(Calendar.MINUTE, i.duration.toInt())
                        } else {
                            cal.add(Calendar.MINUTE, 25)
                        }
                    } catch (e: Exception) {
                        cal.add(Calendar.MINUTE, 25)
                    }


                    // The end time uses Calendar.HOUR_OF_DAY (0–23). The shown minute has two
                    // digits: a 23:40 start plus 25 minutes shows "0:05"; the table reads "0:5".
                    scheduleList.add(
                        ScheduleEntity(
                            count,
                            i.mal_id,
                            i.title,
                            "${i.broadcast.time} - ${cal.get(Calendar.HOUR_OF_DAY)}:${
                                cal.get(
                                    Calendar.MINUTE
                                ).toString().padStart(2, '0')
                            }",
                            dayPicker(i.broadcast.day),
                            i.broadcast.time.toString(),
                            "${cal.get(Calendar.HOUR_OF_DAY)}:${cal.get(Calendar.MINUTE)}",
                            getRandomColor(),
                            "#000000",
                            i
                        )
                    )

                }
                // One redraw after the whole loop. If the response arrives before the delayed
                // setup, the runnable later draws this same list again.
                table.updateSchedules(scheduleList)
            } else {
                // requireContext and getString throw once the fragment is detached, so the toast
                // is skipped when the response arrives after the user has left.
                if (isAdded) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.unknownError),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }


        }

    }

    private fun getCurrentWeekYear(): Int {
        val today: Calendar = Calendar.getInstance()
        return today.get(Calendar.WEEK_OF_YEAR)
    }

    /**
     * Each call picks one of nine colors at random, so an entry's color can change on every load.
     */
    private fun getRandomColor(): String {
        val colorList = arrayOf(
            "#f08676",
            "#ecc369",
            "#a7ca70",
            "#7dd1c1",
            "#7aa5e9",
            "#fbaa68",
            "#9f86e1",
            "#78cb87",
            "#d397ed"
        )

        return colorList.random()
    }


    /**
     * Maps an English weekday name to the index of its label in days: "Tuesday" gives 1 and
     * "Sunday" gives 6. "Monday" and any unmatched string, including a different spelling or case,
     * fall to 0 and show under Mon.
     */
    private fun dayPicker(day: String): Int {
        return when (day) {
            "Sunday" -> {
                6
            }
            "Saturday" -> {
                5
            }
            "Friday" -> {
                4
            }
            "Thursday" -> {
                3
            }
            "Wednesday" -> {
                2
            }
            "Tuesday" -> {
                1
            }
            else -> {
                0
            }

        }
    }

    /**
     * Builds a Yes/No confirmation dialog: Yes sends the removal for mal_id, while No only closes
     * the dialog.
     */
    private fun showRemoveAlert(
        context: Activity,
        title: String,
        message: String,
        mal_id: String,
        user_id: String,
        token: String,
        icon: Int
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setIcon(icon)

        // A success toast appears only when the reply has error == false and the fragment is still
        // attached. An error reply or a null result shows nothing, and the table itself is not
        // redrawn here.
        builder.setPositiveButton("Yes") { dialog, p ->

            RestFunctions().removeCal(mal_id, user_id, token) { error ->
                if (error?.error == false) {
                    if (isAdded) {

                        Alert().showToasterSucess(
                            requireActivity(),
                            "Success",
                            "Entity removed! The app will reload to update your calendar"
                        )
                    }
                }

            }


        }

        builder.setNegativeButton("No") { dialog, p ->


        }

        val alert = builder.create()
        // The dialog is not cancelable, so tapping outside it or pressing back does not dismiss
        // it; the user has to pick Yes or No.
        alert.setCancelable(false)
        alert.show()

    }

    companion object {

        /**
         * Creates a new instance of this fragment; the parameters are not used.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyCalendar().apply {
                arguments = Bundle().apply {

                }
            }
    }
}

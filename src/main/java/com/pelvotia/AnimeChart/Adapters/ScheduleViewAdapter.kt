/*
 * Binds one weekday's broadcast schedule to list rows, each showing title, image, first genre,
 * broadcast time and a countdown to the next airing, plus buttons for a reminder and for adding to
 * the user's calendar. onBindViewHolder parses the broadcast time into hour and minute. updateTime
 * turns those and the adapter's weekday into countdown text, and getTime turns them into an alarm
 * trigger. Reminders are kept as mal_id strings under the "alarms" key in TinyDB. The toggle
 * updates that list and registers or cancels a broadcast to Receiver through AlarmManager, using
 * mal_id as the PendingIntent request code. The shared alarms field and alarmManager are set while
 * binding, so createAlarm and cancelAlarm depend on a row having been bound first.
 */
package com.pelvotia.AnimeChart.Adapters

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.AnimeInfo
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.ImageLoader
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.Receiver
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.pelvotia.AnimeChart.User.Classes.UserManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * day is compared with Calendar.DAY_OF_WEEK, so it uses that numbering, 1 for Sunday through 7 for
 * Saturday, and every row in one adapter is scheduled against that same weekday.
 */
class ScheduleViewAdapter(
    var context: Context,
    private val schedlist: List<AnimeModel>,
    private val day: Int
) :
    RecyclerView.Adapter<ScheduleViewAdapter.MyViewHolder>(), Filterable {
    /**
     * These are the rows actually shown, and positions index this list, not schedlist. It starts
     * as the very same list object as schedlist and is replaced by publishResults.
     */
    var schedFilterList = ArrayList<AnimeModel>()
    /**
     * One list shared by all rows, holding mal_id strings of active reminders. It is reloaded from
     * TinyDB during binding and on each toggle, then passed to createAlarm and edited by
     * cancelAlarm.
     */
    var alarms = ArrayList<String>()
    /**
     * Assigned in onBindViewHolder. Calling createAlarm or cancelAlarm before any row is bound
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var alarmManager: AlarmManager

    init {
        // The caller must pass an ArrayList; any other List implementation fails here with
        // ClassCastException.
        schedFilterList = schedlist as ArrayList<AnimeModel>
    }

    /**
     * Caches the row's views once per holder. The code below only ever makes trending_icon and
     * imageIcon visible and never hides them.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.thum_title)
        var time = view.findViewById<TextView>(R.id.thum_time)
        var image = view.findViewById<ImageView>(R.id.thumbnail)
        var counter = view.findViewById<TextView>(R.id.counter)
        var score = view.findViewById<TextView>(R.id.item_score)
        var notify = view.findViewById<ImageView>(R.id.notify)
        var imageIcon = view.findViewById<ImageView>(R.id.live_icon)
        var trending_icon = view.findViewById<ImageView>(R.id.trending_icon)
        var addToCalendarIcon = view.findViewById<ImageView>(R.id.mCalendar_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_schedule_list, parent, false)
        return MyViewHolder(itemView)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A non-recyclable holder is never handed to another position, so icon visibility turned
        // on below cannot carry over to a different anime.
        holder.setIsRecyclable(false)

        val anime = schedFilterList[position]
        var hour = 0
        var minute = 0
        //Time convert
        if (anime.broadcast.time != null) {

            //get data from user preferences for setting time zone
            val mTinyDB = TinyDB(context)
            // Any stored value other than "local" selects the JST label below; the hour and minute
            // shown are the same parsed values in both cases.
            val mTimeZone = mTinyDB.getString("timeZone", "local")

            //Start parsing Date
            val date = SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(anime.broadcast.time)
            // The pattern has only time fields, so only the hour, minute and AM/PM fields of this
            // calendar are read.
            val mCalendar = Calendar.getInstance()
            mCalendar.time = date
            // HOUR_OF_DAY runs from 0 to 23, so "11:30 PM" gives hour 23 and minute 30, and the
            // row reads "23:30 PM". These same values feed the countdown and the reminder's
            // trigger time.
            hour = mCalendar[Calendar.HOUR_OF_DAY]
            minute = mCalendar[Calendar.MINUTE]

            //AM/PM marker
            var amPm: String
            amPm = if (mCalendar[Calendar.AM_PM] == Calendar.AM) {
                "AM"
            } else {
                "PM"
            }

            //format hour and minute as two digits
            val formattedHour = java.lang.String.format(Locale.ENGLISH, "%02d", hour)
            val formattedMinuets = java.lang.String.format(Locale.ENGLISH, "%02d", minute)

            //check time zone from user preferences
            if (mTimeZone == "local") {
                // The device's zone ID, for example Europe/London, is appended only as a label;
                // the time itself is not converted.
                var id = TimeZone.getDefault().id
                holder.time.text = "$formattedHour:$formattedMinuets $amPm ($id)"
            } else {
                //set time to holder
                holder.time.text = "$formattedHour:$formattedMinuets $amPm (JST)"
            }

            //update countdown until the next broadcast
            holder.counter.text = updateTime(hour, minute, day, holder.imageIcon)
        } else {
            // Without a broadcast time, hour and minute stay 0, and a reminder set on this row
            // uses midnight of the adapter's weekday.
            holder.time.text = "Unknown"
        }
        // Scores arrive as strings and may hold the literal "NULL". A value that does not parse as
        // a float is logged and leaves the trending icon hidden.
        if (anime.score != null && anime.score != "NULL") {
            try {
                // For example, "8.0" or "8.41" shows the trending icon and "7.99" does not.
                if (anime.score!!.toFloat() >= 8.0) {
                    holder.trending_icon.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                Log.i("Schedule", e.message.toString())
            }
        }
        holder.title.text = anime.title
        ImageLoader().Loader(holder.image, anime.images.jpg!!.image_url)
        // The view named score receives the first genre's name, or "Unknown" when the genre list
        // is null or empty.
        if (anime.genres != null && anime.genres.isNotEmpty()) {
            holder.score.text = anime.genres[0].name
        } else {
            holder.score.text = "Unknown"
        }
        // Both branches cast context to Activity, so the adapter must be built with an Activity
        // context for this button to work.
        holder.addToCalendarIcon.setOnClickListener {
            //check if user is logged in
            if (UserManager().getCurrentUser(context) != null) {
                // logged in
                RestFunctions().addCalendar(
                    anime.mal_id.toString(),
                    UserManager().getCurrentUser(context)!!.user_id,
                    UserManager().getCurrentUser(context)!!.token
                ) {
                    // Only a true result produces feedback; a null or false result from
                    // addCalendar shows nothing.
                    if (it != null) {
                        if (it) {
                            // The success toast is skipped when the Activity is already finishing
                            // by the time the result comes back.
                            if (!(context as Activity).isFinishing) {
                                val alert = Alert()
                                alert.showToasterSucess(
                                    context as Activity, "Success",
                                    "Entity has been added ,The app will reload to update your calendar"
                                )
                            }

                        }
                    }
                }
            } else {
                //not logged in
                val mAlert = Alert()
                mAlert.showNativeAlert(
                    context as Activity, "Login Required",
                    "Please login to add this anime to your calendar", "Redirect_Login",
                    R.drawable.calendar_add_svgrepo_com_black
                )

            }
        }
        //setUp Alarm Manager
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        holder.notify.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_access_alarm_24))

        //check if an alarm is already set for this anime
        var animeIsActive = false
        val mDB = TinyDB(context)
        val mGetArrayAlarms = mDB.getListString("alarms", "0")
        // An empty stored list leaves the alarms field as it was, so it can still hold entries
        // loaded while binding an earlier row.
        if (mGetArrayAlarms.size > 0) {
            alarms = mGetArrayAlarms
        }
        //check if anime is already inside Alarm by check Anime ID
        if (mGetArrayAlarms.indexOf(anime.mal_id.toString()) > -1) {
            animeIsActive = true
            holder.notify.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_alarm_off_24))
        } else {
            animeIsActive = false
            holder.notify.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_access_alarm_24))
        }

        //set alarm to this anime
        holder.notify.setOnClickListener {
            // The stored list, which other pages and the reminder may have changed since binding.
            alarms = mDB.getListString("alarms", "0")

            //for create delete alarm
            if (animeIsActive) {
                //delete alarm
                cancelAlarm(context, anime.mal_id, mDB)
                holder.notify.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_access_alarm_24))
                Init().ToastMaker(context, context.getString(R.string.reminderOFF))
                animeIsActive = false
            } else {
                //create new alarm & add to list of Alarms
                alarms.add(anime.mal_id.toString())
                // The id is appended and saved before scheduling, so createAlarm hands the
                // receiver a list that already includes this anime.
                mDB.putListString("alarms", alarms)
                //animeSchedule,hours,min,days
                createAlarm(context, anime, hour, minute, day)
                holder.notify.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_alarm_off_24))
                Init().ToastMaker(context, context.getString(R.string.reminderON))
                animeIsActive = true
            }
        }
        // AnimeInfo receives the whole model in the "anime" extra; putExtra accepts it because
        // AnimeModel is Serializable or Parcelable.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, AnimeInfo::class.java)
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return schedFilterList.size
    }

    /**
     * Schedules a one-shot RTC_WAKEUP broadcast to Receiver at the next airing computed by
     * getTime. The broadcast carries the formatted title, the mal_id and the current alarms list
     * as extras.
     */
    fun createAlarm(
        context: Context,
        animeSchedule: AnimeModel,
        hours: Int,
        min: Int,
        day: Int
    ) {
        val mServerReceiver = Intent(context, Receiver::class.java)
        mServerReceiver.putExtra("notify", "notify")
        var mString = context.getString(R.string.notify, animeSchedule.title)
        mServerReceiver.putExtra("title", mString)
        if (animeSchedule.episodes != null) {
            mString = animeSchedule.title
            val mTitle = context.getString(R.string.notify, mString)
        }
        mServerReceiver.putExtra("mal_id", animeSchedule.mal_id)
        // The receiver only checks that this extra is there; it edits the stored "alarms" list.
        mServerReceiver.putStringArrayListExtra("alarms", alarms)
        // mal_id is the request code, so each anime gets its own PendingIntent. Setting another
        // alarm with a matching PendingIntent replaces the earlier alarm in AlarmManager.
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(
                context,
                animeSchedule.mal_id,
                mServerReceiver,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                animeSchedule.mal_id,
                mServerReceiver,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // Since API 19, set is inexact, so the broadcast may arrive somewhat after the computed
        // minute.
        alarmManager.set(AlarmManager.RTC_WAKEUP, getTime(hours, min, day).timeInMillis, pending)
    }

    /**
     * Rebuilds an Intent for the same Receiver with the same request code. PendingIntent matching
     * ignores extras, so this matches the one createAlarm made for that id, and the alarm for it
     * is cancelled.
     */
    fun cancelAlarm(context: Context, id: Int, mDB: TinyDB) {
        val mServerReceiver = Intent(context, Receiver::class.java)
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(
                context,
                id, mServerReceiver,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(context, id, mServerReceiver, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        alarmManager.cancel(pending)
        // Every entry equal to the id is removed, duplicates included, before the list is saved.
        // The click handler reloads alarms from TinyDB just before calling here, so the edit
        // applies to the stored list.
        val iterator: MutableIterator<*> = alarms.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() == id.toString()) {
                iterator.remove()
            }
        }
        mDB.putListString("alarms", alarms)
    }

    /**
     * Finds the next airing the same way getTime does. It also shows the live icon during the
     * broadcast hour and returns the remaining time as day, hour, minute and second text.
     */
    fun updateTime(hours: Int, min: Int, day: Int, imageIcon: ImageView): String {
        //check what's hour and minute here
        val c = Calendar.getInstance()
        val scheduleDate = Calendar.getInstance()
        // broadcast weekday in the following week
        val nextWeek =
            scheduleDate[Calendar.DAY_OF_MONTH] + (7 - (c[Calendar.DAY_OF_WEEK] - day))
        // broadcast weekday later in the current week
        val thisWeek = scheduleDate[Calendar.DAY_OF_MONTH] + (day - c[Calendar.DAY_OF_WEEK])
        scheduleDate[Calendar.YEAR] = c[Calendar.YEAR]
        scheduleDate[Calendar.MONTH] = c[Calendar.MONTH]
        // Calendar is lenient by default, so a DAY_OF_MONTH past the month's end rolls into the
        // next month. For example, on Wednesday (4) the 10th, day 2 (Monday) gives 10 + (7 - 2) =
        // 15, and day 6 (Friday) gives 10 + 2 = 12. When today is the broadcast weekday, neither
        // branch runs and the date stays today.
        if (c[Calendar.DAY_OF_WEEK] > day && c[Calendar.DAY_OF_WEEK] != day) {
            scheduleDate[Calendar.DAY_OF_MONTH] = nextWeek
        } else if (c[Calendar.DAY_OF_WEEK] < day && c[Calendar.DAY_OF_WEEK] != day) {
            scheduleDate[Calendar.DAY_OF_MONTH] = thisWeek
        }
        scheduleDate[Calendar.HOUR_OF_DAY] = hours
        scheduleDate[Calendar.MINUTE] = min
        scheduleDate[Calendar.SECOND] = 0
        scheduleDate.timeZone = TimeZone.getDefault()
        // On the broadcast weekday, the target moves to next week once the broadcast time has
        // passed.
        if (c[Calendar.DAY_OF_WEEK] == day && c.after(scheduleDate)) {
            scheduleDate[Calendar.DAY_OF_MONTH] = nextWeek
        }
        // Matches on the hour alone, so a 20:30 broadcast shows the icon from 20:00 to 20:59. The
        // icon fades from opaque to clear over 750 ms, then reverses once, and fillAfter leaves it
        // opaque.
        if (c[Calendar.DAY_OF_WEEK] == day && c[Calendar.HOUR_OF_DAY] == scheduleDate[Calendar.HOUR_OF_DAY]) {
            imageIcon.visibility = View.VISIBLE
            val anim = AlphaAnimation(1.0f, 0.0f)
            anim.duration = 750
            anim.fillAfter = true
            anim.interpolator = LinearInterpolator()
            anim.repeatCount = 1
            anim.repeatMode = Animation.REVERSE
            imageIcon.startAnimation(anim)
        }
        // Example: a diff of 90,061,000 ms gives 1 day, 1 hour, 01 minute and 01 second. Hours and
        // minutes are remainders, so they stay below 24 and 60, and leftover milliseconds are
        // dropped.
        val diff = scheduleDate.timeInMillis - c.timeInMillis
        val mDay = diff / (1000 * 60 * 60 * 24)
        val mHours = diff / (1000 * 60 * 60) % 24
        val mMin = diff / (60 * 1000) % 60
        val mSec = diff / 1000 % 60
        // %01d adds no padding, so days and hours print as plain numbers, while minutes and
        // seconds are padded to two digits.
        val mDays = String.format(Locale.ENGLISH, "%01d", mDay)
        val mHour = String.format(Locale.ENGLISH, "%01d", mHours)
        val mMinTwo = String.format(Locale.ENGLISH, "%02d", mMin)
        val mSecTwo = String.format(Locale.ENGLISH, "%02d", mSec)
        return mDays + context.getString(R.string.days) + " " + mHour + " " + context.getString(R.string.hours) + " " + mMinTwo + " " + context.getString(
            R.string.mintues
        ) + " " + mSecTwo + " " + context.getString(R.string.seconds)
    }

    /**
     * Same next-airing calculation as updateTime, without touching any view, and createAlarm uses
     * the result as the trigger. Seconds are zeroed, but milliseconds keep the value from the
     * current time.
     */
    fun getTime(hours: Int, min: Int, day: Int): Calendar {

        //check what's hour and minute here
        val c = Calendar.getInstance()
        val scheduleDate = Calendar.getInstance()
        // broadcast weekday in the following week
        val nextWeek =
            scheduleDate[Calendar.DAY_OF_MONTH] + (7 - (c[Calendar.DAY_OF_WEEK] - day))
        // broadcast weekday later in the current week
        val thisWeek = scheduleDate[Calendar.DAY_OF_MONTH] + (day - c[Calendar.DAY_OF_WEEK])
        scheduleDate[Calendar.YEAR] = c[Calendar.YEAR]
        scheduleDate[Calendar.MONTH] = c[Calendar.MONTH]
        if (c[Calendar.DAY_OF_WEEK] > day && c[Calendar.DAY_OF_WEEK] != day) {
            scheduleDate[Calendar.DAY_OF_MONTH] = nextWeek
        } else if (c[Calendar.DAY_OF_WEEK] < day && c[Calendar.DAY_OF_WEEK] != day) {
            scheduleDate[Calendar.DAY_OF_MONTH] = thisWeek
        }
        scheduleDate[Calendar.HOUR_OF_DAY] = hours
        scheduleDate[Calendar.MINUTE] = min
        scheduleDate[Calendar.SECOND] = 0
        scheduleDate.timeZone = TimeZone.getDefault()
        if (c[Calendar.DAY_OF_WEEK] == day && c.after(scheduleDate)) {
            scheduleDate[Calendar.DAY_OF_MONTH] = nextWeek
        }
        return scheduleDate
    }

    fun getTimeTest(hours: Int, min: Int, day: Int): Calendar {

        val c = Calendar.getInstance()
        val scheduleDate = Calendar.getInstance()
        scheduleDate[Calendar.YEAR] = c[Calendar.YEAR]
        scheduleDate[Calendar.MONTH] = c[Calendar.MONTH]
        scheduleDate[Calendar.HOUR_OF_DAY] = c[Calendar.HOUR_OF_DAY]
        scheduleDate[Calendar.MINUTE] = c[Calendar.MINUTE]
        scheduleDate[Calendar.SECOND] = 0
        scheduleDate.timeZone = TimeZone.getDefault()
        return scheduleDate
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this off the main thread, so it only builds the result. publishResults
             * sets the list on the main thread and notifies.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty query returns schedlist itself, so the full list is shown without
                // copying. Otherwise a new list keeps matching rows in source order, so "One"
                // matches both "One Piece" and "Phone".
                val result = if (charString.isEmpty()) {
                    schedlist as ArrayList<AnimeModel>
                } else {
                    val filteredList = ArrayList<AnimeModel>()
                    for (row in schedlist) {
                        // case-insensitive title match
                        if (row.title.lowercase(Locale.ROOT).contains(charString.lowercase(Locale.ROOT))
                        ) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // Replacing the list and notifying the whole data set rebinds every row, which
                // recomputes each countdown and rereads the stored reminder list.
                schedFilterList =
                    filterResults?.values as ArrayList<AnimeModel>
                notifyDataSetChanged()
            }
        }
    }
}

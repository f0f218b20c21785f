/*
 * Shows one season's anime as cards in a RecyclerView, with a title search and a watch-list toggle
 * on each card. seasonsFilterList is what is displayed: it starts as the constructor list and is
 * replaced by the Filter's results, while seasonList stays the unfiltered source. The watch list
 * lives in TinyDB under two parallel keys, "actions" holding ids as strings and "obj" holding the
 * matching AnimeModel objects, and each toggle reads both, changes both and writes both back.
 * Tapping a card opens AnimeInfo with that anime, and the score is shown as a percentage with a
 * mood icon.
 */
package com.pelvotia.AnimeChart.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.AnimeInfo
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.ImageLoader
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class SeasonAdapter(private var seasonList: List<AnimeModel>) : RecyclerView.Adapter<SeasonAdapter.MyViewHolder>(),
    Filterable {
    /**
     * The list the adapter displays and counts; publishResults in getFilter swaps it out.
     */
    var seasonsFilterList: ArrayList<AnimeModel> = ArrayList()
    /**
     * Working copies of the stored watch-list ids and objects, refreshed from TinyDB on a bind
     * when ids exist, and again on each toggle.
     */
    var actions: ArrayList<String> = ArrayList()
    var objs : ArrayList<AnimeModel> = ArrayList()


    init {
        // The constructor list must really be an ArrayList or this cast throws, and the filter
        // list starts as that same instance, not a copy.
        seasonsFilterList = seasonList as ArrayList<AnimeModel>
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.thum_title_season)
        var time = view.findViewById<TextView>(R.id.thum_airing)
        var image = view.findViewById<ImageView>(R.id.thumbnail_season)
        var source = view.findViewById<TextView>(R.id.thum_source)
        var episodes = view.findViewById<TextView>(R.id.thum_episodes)
        var synposis = view.findViewById<TextView>(R.id.thum_synposis)
        var genres = view.findViewById<TextView>(R.id.item_genres_season)
        var action = view.findViewById<ImageView>(R.id.action)
        var feedbackIcon = view.findViewById<ImageView>(R.id.feedback_score)
        var scoreText = view.findViewById<TextView>(R.id.score_p)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout =
            LayoutInflater.from(parent.context).inflate(R.layout.season_card_layout, parent, false)
        return MyViewHolder(layout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val anime = seasonsFilterList[position]
        val context = holder.itemView.context

        val tinyDB = TinyDB(context)
        // Ids are compared as strings, so a card counts as watched when its mal_id text appears in
        // this stored list.
        val actionsList: ArrayList<String> = tinyDB.getListString("actions", "0")
        val objsList = tinyDB.getListObject("obj", AnimeModel::class.java)
        if (actionsList.size > 0) {
            actions = actionsList
            objs = objsList
        }

        // The click listener below captures this flag and flips it, so it tracks this card's state
        // between toggles until the next bind.
        var actionOn = false
        holder.action.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_add_24))
        if (actionsList.indexOf(anime.mal_id.toString()) > -1) {
            holder.action.setImageDrawable(context.getDrawable(R.drawable.ic_check_circle_green_24dp))
            actionOn = true
        } else {
            holder.action.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_add_24))
            actionOn = false
        }

        holder.action.setOnClickListener {
            // The stored lists, which other pages may have changed since binding.
            actions = tinyDB.getListString("actions", "0")
            objs = tinyDB.getListObject("obj", AnimeModel::class.java)
            // Removing deletes every matching entry from both lists, so duplicates in storage are
            // cleared too. Adding appends without a check, and the bind test above makes actionOn
            // false only when the id was not found.
            if (actionOn) {
                val iter1 = actions.iterator()
                while (iter1.hasNext()){
                    if (iter1.next() == anime.mal_id.toString()){
                        iter1.remove()
                    }
                }
                val iter2 = objs.iterator()
                while (iter2.hasNext()){
                    if (iter2.next().mal_id == anime.mal_id){
                        iter2.remove()
                    }
                }

                // Both keys are written together so that the ids and the objects stay in step.
                tinyDB.putListString("actions", actions)
                tinyDB.putListObject("obj", objs)

                holder.action.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_add_24))

                Init().ToastMaker(context,context.getString(R.string.watchingOFF))
                actionOn = false
            } else {
                actions.add(anime.mal_id.toString())
                objs.add(anime)
                tinyDB.putListString("actions", actions)
                tinyDB.putListObject("obj", objs)
                holder.action.setImageDrawable(context.getDrawable(R.drawable.ic_check_circle_green_24dp))

                Init().ToastMaker(context,context.getString(R.string.watchingON))
                actionOn = true
            }
        }

        holder.title.text = anime.title
        holder.time.text = getAiring(anime.aired.from,context)

        // The jpg images entry must be non-null here, or the !! throws.
        ImageLoader().Loader(holder.image, anime.images.jpg!!.image_url)
        holder.source.text = anime.type
        // Only the first genre is shown, and a null or empty list shows "Unknown".
        if (anime.genres != null && anime.genres.isNotEmpty()){
            holder.genres.text = anime.genres[0].name
        }
        else{
            holder.genres.text = "Unknown"
        }

        holder.synposis.text = anime.synopsis


        if(anime.episodes != null) {
            holder.episodes.text = anime.episodes
        }else{
            holder.episodes.text = "N/A"
        }

        holder.itemView.setOnClickListener{
            val intent : Intent = Intent(context, AnimeInfo::class.java)
            intent.putExtra("anime", anime)
            context.startActivity(intent)
        }


        // Both branches set the views because holders are recycled, so a card without a score must
        // not keep the previous card's percentage and icon.
        if (anime.score!=null){
            setReview(anime.score!!,holder.scoreText,holder.feedbackIcon, context)
        }else{
            holder.scoreText.text = ""
            holder.feedbackIcon.setImageDrawable(null)
        }
    }

    override fun getItemCount(): Int {
        return seasonsFilterList.size
    }


    /**
     * Parses the timestamp as UTC and renders it in the device's zone as day/month/year, two
     * spaces, then hour:minute. Day and month are not zero-padded but hour and minute are, so
     * input at 15:00 on day 5 of month 4, read on a UTC+2 device, shows "5/4/", then the year and
     * "  17:00". A null date returns the tba string.
     */
    private fun getAiring(dateStr: String? , context: Context): String {
        if (dateStr != null) {
            val sdf =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH) // LOCAL TIME BASED ON DEVICE

            sdf.timeZone = TimeZone.getTimeZone("UTC") // SET FORMAT TO UTC
            val date = sdf.parse(dateStr)
            sdf.timeZone = TimeZone.getDefault() // TRANSFER FORMAT BACK TO LOCAL BASED ON DEVICE


            val calendar = Calendar.getInstance()
            // The Calendar uses the default time zone, so the fields below come out in local time
            // even though the string was read as UTC.
            calendar.time = date

            val year = String.format(Locale.ENGLISH,"%02d", calendar.get(Calendar.YEAR))
            val month = String.format(Locale.ENGLISH,"%01d", calendar.get(Calendar.MONTH) + 1) // INITIALLY AT 0
            val day = String.format(Locale.ENGLISH,"%01d", calendar.get(Calendar.DAY_OF_MONTH))
            val hour = String.format(Locale.ENGLISH,"%02d", calendar.get(Calendar.HOUR_OF_DAY))
            val minute = String.format(Locale.ENGLISH,"%02d", calendar.get(Calendar.MINUTE))
            return "$day/$month/$year  $hour:$minute"
        } else {
            return context.getString(R.string.tba)
        }
    }

    fun setReview(score : String,textView: TextView,icon: ImageView,context: Context){
        // The score is scaled to a whole percentage, e.g. "7.85" -> 79, shown as "79%" with the
        // satisfied icon; "5.9" -> 59 falls in the neutral band.
        val percent = Math.round(10*score.toDouble()).toInt()
        // %02d pads single digits, so a score of "0.5" becomes 5 and is shown as "05%", while a
        // score of "10" gives "100%".
        val approvalLabel = String.format("%02d",percent)
        textView.text = "$approvalLabel%"

        // Bands: 50 or below is very dissatisfied, 51 to 70 is neutral and anything above 70 is
        // satisfied.
        if(percent <= 50){
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_sentiment_very_dissatisfied_24))
        }else if(percent > 50 && percent <= 70){
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_sentiment_neutral_24))
        }else{
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_baseline_sentiment_satisfied_alt_24))
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query returns the full seasonList. Any other query keeps the rows whose
             * lowercased title contains the lowercased query, so "tan" matches "Titan".
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val searchText: String = constraint.toString()
                val result = if (searchText.isEmpty()) {
                    seasonList as ArrayList<AnimeModel>
                } else {
                    val resultList = ArrayList<AnimeModel>()
                    for (row in seasonList) {
                        if (row.title.lowercase(Locale.ROOT)
                                .contains(searchText.lowercase(Locale.ROOT))
                        ) {
                            resultList.add(row)
                        }
                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replacing the list and calling notifyDataSetChanged rebinds every card, which
                // also reloads the watch-list state from TinyDB.
                seasonsFilterList = results?.values as ArrayList<AnimeModel>
                notifyDataSetChanged()
            }
        }
    }
}

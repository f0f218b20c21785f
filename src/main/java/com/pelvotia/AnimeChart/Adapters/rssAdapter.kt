/*
 * Binds each RSS episode to an rss_layout card with its series and episode titles, publication
 * date, episode number, duration in minutes, a plain-text synopsis and a thumbnail. Tapping the
 * container image opens the episode link in a browser through Init. When duration or description
 * is null, its text is set to an empty string rather than left alone, so a recycled holder never
 * keeps an earlier item's text.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Models.rssModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker

class rssAdapter(private val episodesList: List<rssModel>) : RecyclerView.Adapter<rssAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var series_title: TextView
        var episode_title: TextView
        var image: ImageView
        var pubDate: TextView
        var episodeNumber: TextView
        var synposis: TextView
        var duration: TextView
        var container: ImageView

        init {
            series_title = view.findViewById(R.id.thum_title_rss)
            episode_title = view.findViewById(R.id.thum_rss_episode_name)
            image = view.findViewById(R.id.thumbnail_rss)
            pubDate = view.findViewById(R.id.thum_time_rss)
            episodeNumber = view.findViewById(R.id.thum_episodes_rss)
            synposis = view.findViewById(R.id.thum_synposis_rss)
            duration = view.findViewById(R.id.item_duration_rss)
            container = view.findViewById(R.id.container_rss)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.rss_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val episodeModel = episodesList[position]
        holder.series_title.text = episodeModel.seriesTitle
        holder.episode_title.text = episodeModel.title
        holder.pubDate.text = episodeModel.pubDate
        // Example: a duration of "1440" gives 1440 / 60 = 24, shown as "Duration : 24 min".
        // Integer division drops leftover seconds, so "1499" also shows 24.
        if (episodeModel.duration != null) {
            // duration is given in seconds
            val minutes = episodeModel.duration.toInt() / 60
            holder.duration.text = "Duration : " + minutes + " min"
        } else {
            // Cleared so a recycled holder does not keep the previous episode's duration.
            holder.duration.text = ""
        }
        holder.episodeNumber.text = episodeModel.episodeNumber
        if (episodeModel.description != null) {
            // The description is parsed as HTML in legacy mode, and toString keeps only its text,
            // so tags such as <p> or <b> are not shown.
            holder.synposis.text = HtmlCompat.fromHtml(episodeModel.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        } else {
            holder.synposis.text = ""
        }
        // Only the first thumbnail is used, so each episode's list must hold at least one entry.
        PicassoWorker().ImageLoader(holder.image, episodeModel.thumbnail[0].url)
        val cx = holder.itemView.context
        // The listener is set again on each bind and captures this bind's episodeModel, so a
        // recycled holder opens the right link.
        holder.container.setOnClickListener { v: View? ->
            Init().OpenBrowser(cx, episodeModel.link)
        }
    }

    override fun getItemCount(): Int {
        return episodesList.size
    }
}

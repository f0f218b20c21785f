/*
 * Lists the episodes of one anime, each row showing the episode title and its episode_id in
 * horizental_layout. Every row loads the same imageURL passed to the constructor rather than a
 * per-episode image. Tapping a thumbnail builds a web search from the anime name and episode id
 * and hands it to Init().OpenBrowser.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Models.episodes
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker

class EpisodesViewAdapater(private var episodesList: List<episodes>, private var imageURL: String):
    RecyclerView.Adapter<EpisodesViewAdapater.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.thum_title)
        var score: TextView = view.findViewById(R.id.thum_score)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodesViewAdapater.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.horizental_layout,
            parent, false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EpisodesViewAdapater.MyViewHolder, position: Int) {
        val episode = episodesList[position]
        val episode_id = episode.episode_id
        holder.title.text = episode.title
        // The score view is reused here to show the episode id.
        holder.score.text = episode_id
        val context = holder.itemView.context

        PicassoWorker().ImageLoader(holder.thumbnail, imageURL)
        // Only spaces in animeName become %20, and the fixed text keeps its own spaces; for
        // example, animeName "One Piece" and id "5" give q=One%20Piece%20 episode%20 5%20watch%20
        // .
        holder.thumbnail.setOnClickListener {
            // Search the episode in the browser
            Init().OpenBrowser(context, "https://www.google.com/search?q=${episode.animeName.replace(" ", "%20")}%20 episode%20 $episode_id%20watch%20 " )
        }
    }

    override fun getItemCount(): Int {
        return episodesList.size
    }
}

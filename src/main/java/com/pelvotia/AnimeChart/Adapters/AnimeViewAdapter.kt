/*
 * Shows a list of AnimeModel items as rows inflated from horizental_layout, each with a title, a
 * score text and a thumbnail loaded through PicassoWorker. RecyclerView calls onCreateViewHolder
 * to inflate a row and look up its views once. It then calls onBindViewHolder to fill that row for
 * a position, and getItemCount bounds the positions it asks for. Tapping a thumbnail opens
 * AnimeInfo with the tapped model attached to the Intent.
 */
package com.pelvotia.AnimeChart.Adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.AnimeInfo
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker

class AnimeViewAdapter(private var animeList: List<AnimeModel>):
    RecyclerView.Adapter<AnimeViewAdapter.MyViewHolder>() {

    /**
     * Caches the row's three views so binding doesn't repeat findViewById; each id must exist in
     * horizental_layout.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.thum_title)
        var score: TextView = view.findViewById(R.id.thum_score)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewAdapter.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.horizental_layout,
            parent, false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: AnimeViewAdapter.MyViewHolder, position: Int) {
        val animeModel = animeList[position]
        holder.title.text = animeModel.title
        holder.score.text = animeModel.score
        // The !! requires every item to carry jpg images; an item whose jpg is null throws while
        // its row is bound.
        PicassoWorker().ImageLoader(holder.thumbnail, animeModel.images.jpg!!.image_url)
        val context = holder.itemView.context
        holder.thumbnail.setOnClickListener {
            val intent = Intent(context, AnimeInfo::class.java)
            // The whole model travels under the "anime" key, so AnimeInfo must read that same key.
            intent.putExtra("anime", animeModel)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return animeList.size
    }
}

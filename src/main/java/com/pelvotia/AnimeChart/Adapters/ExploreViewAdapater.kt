/*
 * Shows AnimeModel items as rows inflated from anime_explore_layout, each with a title, a score
 * and a thumbnail. Unlike the other anime adapters, it loads the image through
 * ImageLoader().Loader instead of PicassoWorker.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.ImageLoader
import com.pelvotia.AnimeChart.R

class ExploreViewAdapater(private var animeList: List<AnimeModel>):
    RecyclerView.Adapter<ExploreViewAdapater.MyViewHolder>() {

    /**
     * These are the same ids the horizental_layout rows use, so anime_explore_layout must define
     * thum_title, thum_score and thumbnail.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.thum_title)
        var score: TextView = view.findViewById(R.id.thum_score)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewAdapater.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.anime_explore_layout,
            parent, false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ExploreViewAdapater.MyViewHolder, position: Int) {
        val animeModel = animeList[position]
        holder.title.text = animeModel.title
        holder.score.text = animeModel.score
        // The !! requires every item to have jpg images; a null jpg throws while the row is bound.
        ImageLoader().Loader(holder.thumbnail, animeModel.images.jpg!!.image_url)

        holder.thumbnail.setOnClickListener {

        }
    }

    override fun getItemCount(): Int {
        return animeList.size
    }
}

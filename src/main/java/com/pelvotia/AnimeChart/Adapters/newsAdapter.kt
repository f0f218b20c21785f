/*
 * Binds each news item to a news_layout card showing its title, publication date and a thumbnail
 * loaded through PicassoWorker. Tapping the card's container image opens the item's link through
 * Init().OpenBrowser with the row view's context. A new PicassoWorker is made for every bind, and
 * a new Init for every tap.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Models.newsModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker

class newsAdapter(private val newsList: List<newsModel>) : RecyclerView.Adapter<newsAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var series_title: TextView
        var image: ImageView
        var pubDate: TextView
        var container: ImageView

        init {
            series_title = view.findViewById(R.id.thum_news_episode_name)
            image = view.findViewById(R.id.thumbnail_news)
            pubDate = view.findViewById(R.id.thum_time_news)
            container = view.findViewById(R.id.container_news)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.news_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val newsModel = newsList[position]
        holder.series_title.text = newsModel.title
        holder.pubDate.text = newsModel.pubDate
        // The item's thumbnail url is used only when it is non-null and non-empty, so every row
        // gets an image load, either its own picture or the fixed fallback.
        if (newsModel.thumbnail.url != null && newsModel.thumbnail.url.length > 0) {
            PicassoWorker().ImageLoader(holder.image, newsModel.thumbnail.url)
        } else {
            // No thumbnail: load a fixed fallback address instead
            PicassoWorker().ImageLoader(holder.image, "https://images.example")
        }
        // The context comes from the row view, and the click lambda captures it along with this
        // bind's newsModel.
        val cx = holder.itemView.context
        // The listener is replaced on each bind, so a recycled holder opens the link of the item
        // it shows now.
        holder.container.setOnClickListener { v: View? ->
            Init().OpenBrowser(cx, newsModel.link)
        }
    }

    override fun getItemCount(): Int {
        return newsList.size
    }
}

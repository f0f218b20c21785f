/*
 * Binds a list of promo entries to horizontal cards in a RecyclerView: each card gets the entry's
 * title and a thumbnail loaded through PicassoWorker. Tapping the thumbnail opens the entry's
 * video URL through Init.OpenBrowser. The list is fixed at construction and is read by position on
 * each bind.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Models.promo
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker
import android.view.View

class PromosViewAdpater(private var promosList: List<promo>) : RecyclerView.Adapter<PromosViewAdpater.MyViewHolder>() {

    /**
     * Looks up the card's views once per inflated layout so that each bind can reuse them.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.thum_title)
        var score: TextView = view.findViewById(R.id.thum_score)
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.horizental_layout, parent, false)
        return MyViewHolder(layout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val promo = promosList[position]
        holder.title.text = promo.title
        PicassoWorker().ImageLoader(holder.thumbnail, promo.image_url)
        val context = holder.itemView.context

        // The listener is replaced on every bind, so a recycled card opens the video of the entry
        // it now shows.
        holder.thumbnail.setOnClickListener {
            Init().OpenBrowser(context, promo.video_url)
        }
    }

    override fun getItemCount(): Int {
        return promosList.size
    }
}

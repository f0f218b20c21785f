/*
 * Renders a ranked chart of AnimeModel items, each row showing a title, a background thumbnail and
 * a rank number. onCreateViewHolder inflates chart_selector_view and looks up the views once.
 * onBindViewHolder fills them for a position, and tapping the thumbnail starts AnimeInfo with the
 * model under the same "anime" extra key that AnimeViewAdapter uses.
 */
package com.pelvotia.AnimeChart.Adapters

import android.annotation.SuppressLint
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

class ChartViewAdapter(private var chartsList: List<AnimeModel>):
    RecyclerView.Adapter<ChartViewAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.thum_anime_title)
        var thumbnail: ImageView = view.findViewById(R.id.top_background)
        var rank: TextView = view.findViewById(R.id.thum_title_score)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartViewAdapter.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.chart_selector_view, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * Silences the lint warning about passing a string built from a template to setText.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ChartViewAdapter.MyViewHolder, position: Int) {
        val context = holder.itemView.context
        val animeModel = chartsList[position]
        holder.title.text = animeModel.title
        // When jpg is null, the empty url makes the row show the placeholder.
        PicassoWorker().ImageLoader(holder.thumbnail, animeModel.images.jpg?.image_url ?: "")
        // The rank comes from list order, not from the model: position 0 shows "1" and position 9
        // shows "10", so the displayed rank only reflects the order chartsList was given in.
        holder.rank.text = "${position+1}"

        holder.thumbnail.setOnClickListener {
            val intent = Intent(context, AnimeInfo::class.java)
            intent.putExtra("anime", animeModel)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return chartsList.size
    }
}

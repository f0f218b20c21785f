/*
 * Lists streaming services for a title, each where_watch_layout card showing the service name and
 * its icon loaded through PicassoWorker. Tapping the container image opens the service's url in a
 * browser through Init, using the row view's context. Every row is bound the same way, and the
 * list passed in is shown as given, in its order.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Models.watchModel
import com.pelvotia.AnimeChart.R
import com.pelvotia.AnimeChart.Services.PicassoWorker

class whereToWatchAdapter(private val servicesList: List<watchModel>) : RecyclerView.Adapter<whereToWatchAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView
        var image: ImageView
        var container: ImageView

        init {
            title = view.findViewById(R.id.thum_title_whereToWatch)
            image = view.findViewById(R.id.thumbnail_whereWatch)
            container = view.findViewById(R.id.container_whereWatch)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.where_watch_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val watchModel = servicesList[position]
        holder.title.text = watchModel.name
        // The model's icon is passed straight to the loader as an image address, so it must be a
        // loadable url.
        PicassoWorker().ImageLoader(holder.image, watchModel.icon)
        val cx = holder.itemView.context
        // The listener is replaced on each bind and captures this bind's watchModel, so a recycled
        // holder opens the url of the service it now shows.
        holder.container.setOnClickListener { v: View? ->
            Init().OpenBrowser(cx, watchModel.url)
        }
    }

    override fun getItemCount(): Int {
        return servicesList.size
    }
}

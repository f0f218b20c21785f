/*
 * Shows a list of settings entries, each inflated from settings_card_layout as an icon and a
 * title. A tap on a row looks up the entry at the holder's current adapter position and hands it
 * to onItemClick, which the caller sets after creating the adapter.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Models.SettingsModel
import com.pelvotia.AnimeChart.R

class SettingsModelAdapter(private val settings: List<SettingsModel>) : RecyclerView.Adapter<SettingsModelAdapter.MyViewHolder>() {
    /**
     * Null by default, and then taps do nothing; the caller assigns it to react to the chosen
     * SettingsModel.
     */
    var onItemClick: ((SettingsModel) -> Unit)? = null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var icon: ImageView
        var title: TextView
        var container: RelativeLayout

        init {
            icon = view.findViewById(R.id.flag_icon)
            title = view.findViewById(R.id.flag_language)
            container = view.findViewById(R.id.flag_holder)
            // The listener is attached once per holder, not on every bind, and reads
            // bindingAdapterPosition at tap time, so a recycled holder reports the entry it shows
            // now.
            view.setOnClickListener { onItemClick?.invoke(settings[bindingAdapterPosition]) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.settings_card_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val setting = settings[position]
        // The model's image is used as a drawable resource id.
        holder.icon.setImageResource(setting.image)
        holder.title.text = setting.title
    }

    override fun getItemCount(): Int {
        return settings.size
    }
}

/*
 * Shows filter names as tappable buttons and passes each tap to the owner through onClickListener,
 * along with the tapped FilterModel. Filters marked premium get a gold tag background.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Models.FilterModel
import com.pelvotia.AnimeChart.R

class FilterAdapter(private var filterItems: List<FilterModel>, private val onClickListener: (FilterModel) -> Unit):
    RecyclerView.Adapter<FilterAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View):
        RecyclerView.ViewHolder(view) {
            var name = view.findViewById<TextView>(R.id.btn_filter_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterAdapter.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.filter_layout, parent,
            false
        )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FilterAdapter.MyViewHolder, position: Int) {
        // With recycling off, each holder keeps its own row, so the premium background set below
        // never carries over to a non-premium row; the if has no else branch to reset it.
        holder.setIsRecyclable(false)
        val filternm: FilterModel = filterItems[position]
        val context = holder.itemView.context
        holder.name.text = filternm.filterName

        // Comparing with true makes a null isPremium count as not premium.
        if (filternm.isPremium == true) {
            holder.name.background = context.getDrawable(R.drawable.glod_tag)
        }

        holder.name.setOnClickListener {
            onClickListener(filternm)
        }
    }

    override fun getItemCount(): Int {
        return filterItems.size
    }
}

/*
 * Lists premium features as plain text rows inflated from perm_layout, showing only each
 * PremiumModel's desc, with no click handling.
 */
package com.pelvotia.AnimeChart.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Models.PremiumModel
import com.pelvotia.AnimeChart.R

class PremiumAdapter (private var servicesList: List<PremiumModel>):
    RecyclerView.Adapter<PremiumAdapter.MyViewHolder>() {

    /**
     * Holds the row's single TextView, found once per inflated row, so binding only sets its text.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title = view.findViewById<TextView>(R.id.thum_title_prem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PremiumAdapter.MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.perm_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PremiumAdapter.MyViewHolder, position: Int) {
        val premiumModel = servicesList[position]
        // desc is the only model field shown.
        holder.title.text = premiumModel.desc
    }

    override fun getItemCount(): Int {
        return servicesList.size
    }
}

/*
 * Backs a RecyclerView list of dialog choices, each a label with an optional icon. Taps are
 * reported as the index of the chosen entry in the options list.
 */
package com.mitetro.peer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DialogOptionsAdapter(
    private val options: List<Pair<String, Int?>>,
    private val onOptionSelected: (Int) -> Unit,
) : RecyclerView.Adapter<DialogOptionsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_option, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (text, iconRes) = options[position]
        holder.optionText.text = text
        // Both branches set visibility because holders are recycled: a row without an icon may
        // reuse a view that showed one.
        if (iconRes != null) {
            holder.optionIcon.setImageResource(iconRes)
            holder.optionIcon.visibility = View.VISIBLE
        } else {
            holder.optionIcon.visibility = View.GONE
        }
        // The position is captured at bind time and passed back as the option's index in options,
        // not as the option itself.
        holder.itemView.setOnClickListener { onOptionSelected(position) }
    }

    override fun getItemCount(): Int = options.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val optionIcon: ImageView = view.findViewById(R.id.optionIcon)
        val optionText: TextView = view.findViewById(R.id.optionText)
    }
}

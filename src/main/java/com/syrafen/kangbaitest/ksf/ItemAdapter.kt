/*
 * Binds each RecordItem in the given list to one row showing its serial number, a pass or fail
 * label with a matching background, and its formatted time. For failed items the reason icon
 * appears only when showReason is true, and tapping it opens a ReasonDialog for that item. The
 * adapter keeps the list reference it was given, so changes show only after the owner calls a
 * notify method.
 */
package com.syrafen.kangbaitest.ksf

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrafen.kangbaitest.R
import com.syrafen.kangbaitest.ksf.db.RecordItem
import java.text.SimpleDateFormat
import java.util.Date

/**
 * showReason defaults to false, so an adapter built from the list alone never shows the reason
 * icon.
 */
class ItemAdapter(
    private val items: List<RecordItem>,
    private val showReason: Boolean = false,
) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_view, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        // A null serial number shows as empty text rather than the word null.
        holder.number.text = item.sn ?: ""
        holder.result.text = if (item.result) "合格" else "不合格"
        // The listener is set again on every bind, so a recycled holder opens the dialog for the
        // item bound now, not for an earlier one.
        holder.reason.setOnClickListener {
            ReasonDialog(item, holder.reason.context).show()
        }
        // Each branch sets both the icon's visibility and the label background, because a recycled
        // holder would otherwise keep the previous row's state.
        if (item.result) {
            holder.reason.visibility = View.GONE
            holder.result.setBackgroundResource(R.drawable.pass_item)
        } else {
            if (showReason) {
                holder.reason.visibility = View.VISIBLE
            } else {
                holder.reason.visibility = View.GONE
            }
            holder.result.setBackgroundResource(R.drawable.no_pass_item)
        }
        // Date(long) treats timestamp as epoch milliseconds, and the pattern prints it on a
        // 24-hour clock.
        holder.time.text = formatter.format(Date(item.timestamp))
    }

    override fun getItemCount(): Int = items.size

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.number)
        val result: TextView = view.findViewById(R.id.result)
        val reason: ImageView = view.findViewById(R.id.reason)
        val time: TextView = view.findViewById(R.id.time)
    }
}

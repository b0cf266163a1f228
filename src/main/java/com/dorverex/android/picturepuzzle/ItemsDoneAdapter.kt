/*
 * Binds ItemsDone rows into the items_done_row layout and forwards row taps to a callback given by
 * the activity. The list is kept as passed and read by index at bind time. Each holder rewrites
 * every view on bind because holders are reused across positions.
 */
package com.dorverex.android.picturepuzzle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class ItemsDoneAdapter(
        val itemsDoneList: List<ItemsDone>,
        val clickListener: (ItemsDone) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemsDoneRowView = LayoutInflater.from(parent.context).inflate(R.layout.items_done_row, parent, false)
        return ItemsDoneViewHolder(itemsDoneRowView)
    }


    override fun getItemCount(): Int {
        return itemsDoneList.size
    }


    /**
     * The cast holds because onCreateViewHolder only creates ItemsDoneViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemsDoneViewHolder).bind(itemsDoneList[position], clickListener)
    }



    class ItemsDoneViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val exprHelper = EvaluateExpr()

        fun bind(itemsDone: ItemsDone, clickListener: (ItemsDone) -> Unit) {
            if (itemsDone.picture != null) {
                val imageViewLogo = itemView.findViewById<ImageView>(R.id.imageViewCategoryLogo)
                imageViewLogo.setImageBitmap(itemsDone.picture)
            } else {
                itemView.findViewById<ImageView>(R.id.imageViewCategoryLogo).setImageDrawable(null)
            }

            // Rotated without upper-casing, so case is kept: "Abc" shows as "Nop".
            itemView.findViewById<TextView>(R.id.textViewAnswer).text =
                    exprHelper.reProcess(itemsDone.answer)

            // Only the first letter stays capital: "FRUIT SALAD" shows as "Fruit salad".
            itemView.findViewById<TextView>(R.id.textViewCategory).text =
                    itemsDone.categoryDescription.toLowerCase().capitalize()

            itemView.findViewById<TextView>(R.id.textViewRemarks).text =
                    itemsDone.remarks

            // Set on every bind so a click reports the item now in this row.
            itemView.setOnClickListener {
                clickListener(itemsDone)
            }
        }

    }

}

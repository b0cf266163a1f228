/*
 * Binds a list of categories to rows of a RecyclerView. Each row shows the picture, the
 * description and the percent done, and it passes the tapped category to a callback supplied by
 * the caller.
 */
package com.dorverex.android.picturepuzzle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class CategoryAdapter(val categoryList: List<Category>,
                      val clickListener: (Category) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.category_row,parent,false))
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates CategoryViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CategoryViewHolder).bind(categoryList[position],clickListener)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bind(category: Category, clickListener: (Category) -> Unit){
            // Clearing the image for a null picture stops a recycled row from still showing the
            // previous category's bitmap.
            if (category.picture != null){
                itemView.findViewById<ImageView>(R.id.imageViewCategoryLogo).setImageBitmap(category.picture)
            } else {
                itemView.findViewById<ImageView>(R.id.imageViewCategoryLogo).setImageDrawable(null)
            }
            // For example, "ANIMALS" becomes "Animals".
            itemView.findViewById<TextView>(R.id.textViewCategory).text = category.itemDescription.toLowerCase().capitalize()
            // For example, 45 points displays as "45% done".
            itemView.findViewById<TextView>(R.id.textViewAchievements).text = "${category.points}% done"
            // The listener is replaced on each bind, so a recycled row reports its current
            // category.
            itemView.setOnClickListener { clickListener(category) }
        }

    }
}

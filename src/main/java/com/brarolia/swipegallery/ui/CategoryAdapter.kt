/*
 * Shows a list of category strings in a RecyclerView, one inflated list_item row per entry, with
 * underscores shown as spaces. setCategories has to run before the list is laid out, because
 * getItemCount reads the lateinit list. Each row's text view reports clicks, with the row
 * position, to the listener given at construction.
 */
package com.brarolia.swipegallery.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarolia.swipegallery.R

class CategoryAdapter(private val mContext: Context, private var mItemClickListener: ItemClickListener) : RecyclerView.Adapter<CategoryAdapter.WordViewHolder>() {

    /**
     * Reading this before setCategories (through getItemCount or getCategories) throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCategories:List<String>

    fun getCategories() = mCategories

    fun setCategories(categories: List<String>) {
        mCategories = categories
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false)
        return WordViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mCategories.size
    }

    override fun onBindViewHolder(holder: WordViewHolder, position: Int) {
        val category = mCategories[position]
        // A stored "tree_frog" is shown as "tree frog". The raw string stays in mCategories, so a
        // listener can look it up by position.
        holder.categoryTextView.text = category.replace("_", " ")

        holder.categoryTextView.setOnClickListener({
            // The position is the one captured when the row was bound. The listener gets the
            // TextView, not the whole row.
            mItemClickListener.onItemClick(holder.categoryTextView, position)
        })
    }

    class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var categoryTextView: TextView

        init {
            categoryTextView = itemView.findViewById(R.id.textView)
        }
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}

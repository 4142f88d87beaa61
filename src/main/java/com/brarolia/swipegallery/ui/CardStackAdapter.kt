/*
 * Binds a list of Image records to card views. Each card shows a title prefixed with the id, a
 * readable category label and a picture loaded with Glide. Assigning images does not notify the
 * RecyclerView, so callers that replace it must notify it themselves. Tapping the title area
 * reports the image's raw category through ItemClickListener.
 */
package com.brarolia.swipegallery.ui

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.model.Image

class CardStackAdapter(var images: List<Image> = emptyList()) : RecyclerView.Adapter<CardStackAdapter.ViewHolder>() {

    /**
     * Captured in onCreateViewHolder from the parent, so it is set before any bind runs.
     */
    private lateinit var mContext: Context
    /**
     * Must be set through setItemClickListener before a title is tapped, or the lateinit access
     * throws.
     */
    private lateinit var mItemClickListener: ItemClickListener


    interface ItemClickListener {
        fun onItemClick(category: String)
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameCategoryLayout: LinearLayout = view.findViewById(R.id.item_name_category_layout)
        val name: TextView = view.findViewById(R.id.item_name)
        var category: TextView = view.findViewById(R.id.item_category)
        var image: ImageView = view.findViewById(R.id.item_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = images[position]

        // Example: id 7 with name Sunset shows "7. Sunset", and an empty name shows just "7".
        if (image.name != "") {
            holder.name.text = "${image.id}. ${image.name}"
        } else {
            holder.name.text = image.id.toString()
        }

        // Underscores become spaces only for display, so "city_night" reads "city night", but the
        // click still reports "city_night".
        holder.category.text = image.category.replace("_", " ")

        // The full address is the home_api string followed by the image's relative url. The load
        // is tied to the ImageView.
        Glide.with(holder.image)
                .load(mContext.resources.getString(R.string.home_api) + image.url)
                .into(holder.image)

        // A new listener is set on every bind so it captures this position's image, not one left
        // from a recycled holder.
        holder.nameCategoryLayout.setOnClickListener { mItemClickListener.onItemClick(image.category) }

    }

    override fun getItemCount(): Int {
        return images.size
    }

}

/*
 * Turns each SliderItem of the given list into one slider page: onCreateViewHolder inflates
 * item_slider, and onBindViewHolder loads the item's image with Glide and decides whether the page
 * reacts to taps. The list is only read and never replaced, so the page count stays at its size.
 */
package com.garvelor.appv2

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Pages of the home screen's ViewPager2 slider. A clickable item with a web address opens it.
 */
class ImageSliderAdapter(
    private val sliderItems: List<SliderItem>
) : RecyclerView.Adapter<ImageSliderAdapter.SliderViewHolder>() {

    /**
     * Looks up the image view once per holder, so binding does not search the layout each time.
     */
    class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sliderImage: ImageView = itemView.findViewById(R.id.slider_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slider, parent, false)
        return SliderViewHolder(view)
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        val item = sliderItems[position]
        Glide.with(holder.itemView.context)
            .load(item.imageUrl)
            .placeholder(R.drawable.image_loading)
            .into(holder.sliderImage)

        // Cleared first, because a recycled holder still carries the previous page's listener.
        holder.itemView.setOnClickListener(null)
        // Both conditions must hold. A clickable item with an empty webUrl, or a non-clickable
        // item with an address, keeps the null listener set just above.
        if (item.clickable && item.webUrl.isNotEmpty()) {
            holder.itemView.setOnClickListener {
                it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.webUrl)))
            }
        }
    }

    override fun getItemCount(): Int = sliderItems.size
}

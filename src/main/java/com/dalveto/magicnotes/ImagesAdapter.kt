/*
 * Read-only counterpart of the editable image list: each row from item_selected_image shows the
 * image at its stored path and reports that path when tapped.
 */
package com.dalveto.magicnotes

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the images of a note; a tap hands the image's path to onImageClick.
 */
class ImagesAdapter(
    private val images: List<String>,
    private val onImageClick: (String) -> Unit
) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_selected_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val path = images[position]
        // A bare file path parses to a URI with no scheme, and ImageView then loads it as a file
        // path.
        holder.imageView.setImageURI(Uri.parse(path))
        // The listener is set on every bind so that a recycled holder reports its current path,
        // not one it showed earlier.
        holder.imageView.setOnClickListener { onImageClick(path) }
    }

    override fun getItemCount(): Int = images.size
}

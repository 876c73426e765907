/*
 * Binds each image path of a note under edit to a row from item_editable_image that shows the
 * picture and has a remove button. The adapter keeps the given list by reference and never changes
 * it. Removal is left to onRemove, so the owner must update its list and notify the adapter.
 */
package com.dalveto.magicnotes

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the images of a note being edited; each removeButton hands its image's path to onRemove.
 */
class EditableImagesAdapter(
    private val images: List<String>,
    private val onRemove: (String) -> Unit
) : RecyclerView.Adapter<EditableImagesAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val removeButton: View = itemView.findViewById(R.id.removeButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_editable_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val path = images[position]
        holder.imageView.setImageURI(Uri.parse(path))
        // The path is captured instead of the position, so two rows with the same path report the
        // same value.
        holder.removeButton.setOnClickListener { onRemove(path) }
    }

    override fun getItemCount(): Int = images.size
}

/*
 * Looks up the views of activity_note_detail once, so callers get them as typed properties. The
 * constructor is private, so inflate is the only way to get a binding. It inflates with no parent,
 * so the root takes its layout parameters from whatever attaches it.
 */
package com.dalveto.magicnotes.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalveto.magicnotes.R

/**
 * View binding for layout activity_note_detail.
 */
class ActivityNoteDetailBinding private constructor(val root: View) {
    /**
     * The lookups run during construction and fail at once if the layout lacks an id.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val dateTextView: TextView = root.findViewById(R.id.dateTextView)
    val contentTextView: TextView = root.findViewById(R.id.contentTextView)
    val imagesRecycler: RecyclerView = root.findViewById(R.id.imagesRecycler)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityNoteDetailBinding(inflater.inflate(R.layout.activity_note_detail, null, false))
    }
}

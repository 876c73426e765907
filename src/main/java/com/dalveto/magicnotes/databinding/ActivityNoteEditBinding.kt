/*
 * Looks up the note editor's views once from an inflated activity_note_edit, so callers get them
 * as typed properties. The only entry is inflate, which inflates without a parent. Every lookup
 * runs during construction, so a missing id fails at creation and not at first use.
 */
package com.dalveto.magicnotes.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalveto.magicnotes.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * View binding for layout activity_note_edit.
 */
class ActivityNoteEditBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val titleEditText: TextInputEditText = root.findViewById(R.id.titleEditText)
    val contentEditText: TextInputEditText = root.findViewById(R.id.contentEditText)
    /**
     * The layout wrapped around contentEditText; the content field's errors are shown on it.
     */
    val contentInputLayout: TextInputLayout = root.findViewById(R.id.contentInputLayout)
    val addImageButton: Button = root.findViewById(R.id.addImageButton)
    val imagesRecycler: RecyclerView = root.findViewById(R.id.imagesRecycler)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityNoteEditBinding(inflater.inflate(R.layout.activity_note_edit, null, false))
    }
}

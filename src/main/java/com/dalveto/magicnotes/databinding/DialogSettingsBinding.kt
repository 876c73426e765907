/*
 * Looks up the settings dialog's views from dialog_settings. The PIN switch and field, the backup
 * button and the progress area all become typed properties.
 */
package com.dalveto.magicnotes.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalveto.magicnotes.R
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * View binding for layout dialog_settings.
 */
class DialogSettingsBinding private constructor(val root: View) {
    val switchPinCode: SwitchMaterial = root.findViewById(R.id.switchPinCode)
    val etPinCode: EditText = root.findViewById(R.id.etPinCode)
    val pinCodeContainer: View = root.findViewById(R.id.pinCodeContainer)
    val btnBackup: Button = root.findViewById(R.id.btnBackup)
    val progressContainer: View = root.findViewById(R.id.progressContainer)
    val tvProgressStatus: TextView = root.findViewById(R.id.tvProgressStatus)

    companion object {
        // With attachToParent true, LayoutInflater returns the parent itself, so root is the
        // parent and the lookups search inside it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            DialogSettingsBinding(inflater.inflate(R.layout.dialog_settings, parent, attachToParent))
    }
}

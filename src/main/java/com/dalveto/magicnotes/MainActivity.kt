/*
 * Entry screen: lists the stored notes once any kept PIN has been entered, and starts the note
 * editor, the voice note dialog and the settings dialog. onCreate reads the PIN from AppPrefs.
 * With no PIN it shows the notes at once; otherwise it runs askForPin, which calls showNotes only
 * on a match. The list is fed by noteViewModel.allNotes, and a tapped note is sent to
 * NoteDetailActivity under NOTE_DATA.
 */
package com.dalveto.magicnotes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalveto.magicnotes.data.NoteViewModel

class MainActivity : AppCompatActivity() {
    // Public: SettingsDialogFragment and VoiceNoteDialogFragment store notes through it.
    val noteViewModel: NoteViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<View>(R.id.fabAddNote).setOnClickListener {
            startActivity(Intent(this, NoteEditActivity::class.java))
        }
        findViewById<View>(R.id.fabAddVoice).setOnClickListener {
            VoiceNoteDialogFragment().show(supportFragmentManager, "voice_note")
        }

        // A PIN kept by SettingsDialogFragment must be entered before the notes show.
        val pin = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("PIN_CODE", null)
        // Until the entered PIN matches, showNotes is never called, so the list has no adapter.
        if (pin == null) showNotes() else askForPin(pin)
    }

    private fun showNotes() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each emission of allNotes builds a new NotesAdapter over the whole list instead of
        // updating the old one. Observing with this activity as owner stops the updates once it is
        // destroyed.
        noteViewModel.allNotes.observe(this) { notes ->
            recyclerView.adapter = NotesAdapter(this, notes) { note ->
                startActivity(Intent(this, NoteDetailActivity::class.java).putExtra("NOTE_DATA", note))
            }
        }
    }

    private fun askForPin(pin: String) {
        val input = EditText(this).apply {
            // Numeric keyboard, with the digits masked as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        // The dialog cannot be cancelled, so back or a touch outside cannot skip it. Only the
        // cancel button leaves, and it finishes the activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_pin)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                if (input.text.toString() == pin) {
                    showNotes()
                } else {
                    Toast.makeText(this, R.string.pin_incorrect, Toast.LENGTH_SHORT).show()
                    // The positive button has already closed this dialog, so a wrong entry shows a
                    // fresh one. The prompt repeats until the PIN matches or the user cancels.
                    askForPin(pin)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                SettingsDialogFragment.newInstance().show(supportFragmentManager, "settings")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

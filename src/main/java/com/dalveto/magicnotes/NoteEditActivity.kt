/*
 * Edits a single note, either a new one or one passed in through the intent, with a title, body
 * text and a horizontal strip of attached images. onCreate registers a back handler, loads any
 * incoming note into the fields and a baseline snapshot, then wires up the toolbar, text watchers,
 * image picker and list. Every keystroke rebuilds a note from the fields and compares it with that
 * baseline. Leaving through back or the toolbar's up arrow asks about unsaved changes when the two
 * differ. Saving validates, hands the note to NoteViewModel to insert or update, returns it as the
 * activity result and resets the baseline.
 */
package com.dalveto.magicnotes

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dalveto.magicnotes.data.NoteViewModel
import com.dalveto.magicnotes.databinding.ActivityNoteEditBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteEditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNoteEditBinding
    private val noteViewModel: NoteViewModel by viewModels()
    /**
     * Absolute paths of the note's images. The adapter gets this same list and its removal
     * callback edits it, so the list and the shown strip stay in step.
     */
    private val selectedImages = mutableListOf<String>()
    /**
     * The note being edited. It is null until a note arrives in the intent or the first save
     * happens; after that, saves update it instead of inserting.
     */
    private var currentNote: NoteItem? = null
    private var isEditMode = false
    private var hasChanges = false
    /**
     * Baseline for change detection, taken on load and after each save. While it is null, any
     * state counts as changed, so back on a never-saved note always asks.
     */
    private var lastSavedState: NoteItem? = null

    /**
     * GetContent hands back null when the user cancels the picker, in which case nothing is
     * copied.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri ->
        uri?.let { saveImage(it) }
    }

    /**
     * The callback is enabled from the start, so every back press goes through the unsaved-changes
     * check instead of closing directly.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleBackNavigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoteEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // This must run before setupUI. The toolbar title reads isEditMode, and filling the fields
        // before the watchers are attached keeps setText from triggering change checks.
        handleIntentData()
        setupUI()
    }

    private fun setupUI() {
        setupToolbar()
        setupTextChangeListeners()
        setupImagePicker()
        setupRecyclerView()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = getString(if (isEditMode) R.string.edit_note else R.string.add_note)
        }
    }

    private fun setupTextChangeListeners() {
        binding.titleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke rebuilds a full note state, including formatting the date, to
                // recompute the change flag.
                checkForChanges()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        binding.contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkForChanges()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupImagePicker() {
        binding.addImageButton.setOnClickListener {
            pickImageLauncher.launch("image/*")
        }
    }

    private fun setupRecyclerView() {
        binding.imagesRecycler.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false)
    }

    private fun handleIntentData() {
        currentNote = intent.getParcelableExtra("NOTE_DATA")
        isEditMode = (currentNote != null)

        currentNote?.let { note ->
            binding.titleEditText.setText(note.title)
            binding.contentEditText.setText(note.content)

            selectedImages.addAll(note.images)
            updateImagesRecycler()

            // Snapshot of the loaded note, used as the baseline that checkForChanges compares
            // against.
            lastSavedState = note.copy()
        }
    }

    private fun saveImage(uri: Uri) {
        val file = try {
            // Copies the picked content into the app's private files directory under a name built
            // from the millisecond clock, so the note keeps its own copy rather than the external
            // uri.
            File(filesDir, "img_${System.currentTimeMillis()}.jpg").apply {
                contentResolver.openInputStream(uri)?.use { input ->
                    outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
        } catch (e: Exception) {
            showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f")
            return
        }

        try {
            selectedImages.add(file.absolutePath)
            updateImagesRecycler()

            // An image alone satisfies validateNote, so any pending content error is cleared.
            binding.contentInputLayout.error = null
            hasChanges = true
        } catch (e: Exception) {
            showToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f")
        }
    }

    private fun updateImagesRecycler() {
        if (selectedImages.isEmpty()) {
            binding.imagesRecycler.visibility = View.GONE
        } else {
            binding.imagesRecycler.visibility = View.VISIBLE
            // A new adapter is built on each change rather than notifying the old one. Once the
            // list empties, the strip is only hidden.
            binding.imagesRecycler.adapter = EditableImagesAdapter(
                selectedImages,
                { imagePath ->
                    selectedImages.remove(imagePath)
                    updateImagesRecycler()
                    hasChanges = true
                }
            )
        }
    }

    /**
     * Returns and stores whether the fields differ from the baseline. Because
     * createCurrentNoteState trims, adding a trailing space to the title turns "Hello " back into
     * "Hello", so the states stay equal and no change is reported.
     */
    private fun checkForChanges(): Boolean {
        val currentState = createCurrentNoteState()
        // The rebuilt state always carries today's date, so the date is left out when it is
        // compared against the baseline from handleIntentData or the last save.
        hasChanges = lastSavedState?.copy(date = currentState.date) != currentState
        return hasChanges
    }

    private fun createCurrentNoteState(): NoteItem {
        val title = binding.titleEditText.text?.toString()?.trim() ?: ""
        val content = binding.contentEditText.text?.toString()?.trim() ?: ""

        // In edit mode the loaded note is copied, so its id and any other fields carry over; only
        // title, content, images and date are replaced.
        return if (currentNote != null) {
            currentNote!!.copy(
                title = title.ifEmpty { generateDefaultTitle(content) },
                content = content,
                images = selectedImages.toList(),
                date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())
            )
        } else {
            NoteItem(
                title = title.ifEmpty { generateDefaultTitle(content) },
                content = content,
                images = selectedImages.toList(),
                date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())
            )
        }
    }

    /**
     * Builds a title from the trimmed content. Content of 25 characters gives its first 20 plus
     * "...", 20 or fewer characters give the content as is, and empty content gives the
     * unnamed_note string.
     */
    private fun generateDefaultTitle(content: String): String {
        return when {
            content.isNotEmpty() && content.length > 20 -> "${content.substring(0, 20)}..."
            content.isNotEmpty() -> content
            else -> getString(R.string.unnamed_note)
        }
    }

    private fun validateNote(): Boolean {
        // The length is taken before trimming, so any typed character, even a space, passes, as
        // does at least one image. Otherwise the content field shows the required error.
        val contentOrImagePresent = binding.contentEditText.text?.length ?: 0 > 0 ||
                selectedImages.isNotEmpty()

        binding.contentInputLayout.error =
            if (!contentOrImagePresent) getString(R.string.content_or_image_required)
            else null

        return contentOrImagePresent
    }

    private fun saveNote(): Boolean {
        // A failed validation returns false, which also stops the dialog's save-and-exit and the
        // menu save from finishing.
        if (!validateNote()) return false

        val currentState = createCurrentNoteState()

        return try {
            // After the first save of a new note, isEditMode is true, so later saves take the
            // update branch using currentNote's id.
            if (isEditMode && currentNote != null) {
                val updatedNote = currentState.copy(id = currentNote!!.id)
                noteViewModel.update(updatedNote)
                // The caller reads UPDATED_NOTE for edits and NEW_NOTE for inserts.
                setResult(RESULT_OK, Intent().putExtra("UPDATED_NOTE", updatedNote))
            } else {
                noteViewModel.insert(currentState)
                setResult(RESULT_OK, Intent().putExtra("NEW_NOTE", currentState))
            }

            currentNote = currentState
            isEditMode = true
            // Resetting the baseline makes checkForChanges report no changes, so a later back
            // press closes without asking.
            lastSavedState = currentState.copy()
            hasChanges = false

            showToast(getString(R.string.note_saved))
            true
        } catch (e: Exception) {
            showToast("Ошибка сохранения: ${e.localizedMessage}")
            false
        }
    }

    private fun handleBackNavigation() {
        // This uses a fresh comparison rather than the stored hasChanges flag.
        if (checkForChanges()) {
            showExitConfirmationDialog()
        } else {
            finish()
        }
    }

    private fun showExitConfirmationDialog() {
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.unsaved_changes_title))
            .setMessage(getString(R.string.unsaved_changes_message))
            .setPositiveButton(getString(R.string.discard)) { _, _ ->
                finish()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .setNeutralButton(getString(R.string.save_and_exit)) { _, _ ->
                if (saveNote()) {
                    // The activity finishes only when saving succeeds. On a validation failure the
                    // dialog has already closed, and the user stays on the form with the error
                    // shown.
                    finish()
                }
            }

        val dialog = builder.create()

        // The buttons exist only once the dialog is shown, so their colors are set in the show
        // listener.
        dialog.setOnShowListener {
            // Set color for all buttons
            val purpleColor = ContextCompat.getColor(this, R.color.purple_500)

            // For regular buttons
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(purpleColor)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(purpleColor)

            // For neutral button (if it exists)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(purpleColor)
        }

        dialog.show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_save -> {
                // The menu result reports whether the save went through.
                val isSaved = saveNote()
                if (isSaved) {
                    finish()
                }
                isSaved
            }
            android.R.id.home -> {
                // Up is routed through the dispatcher so it reaches backPressedCallback and gets
                // the same unsaved-changes check as the back button.
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

/*
 * Shows one note passed in through the intent extra "NOTE_DATA": its date, its content with web
 * and email links made tappable, and a horizontal strip of images when it has any. The toolbar
 * menu edits, deletes or shares the note. currentNote is the shared state: onCreate sets it from
 * the intent, the edit launcher replaces it with the edited copy, and the display, toolbar title,
 * sharing and deletion all read it. Link taps go through launchCustomTab, which opens http and
 * https links in a Custom Tab and anything else with a plain ACTION_VIEW intent.
 */
package com.dalveto.magicnotes

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalveto.magicnotes.data.NoteViewModel
import com.dalveto.magicnotes.databinding.ActivityNoteDetailBinding

/**
 * The suppression covers the untyped getParcelableExtra calls used below API 33 and in the edit
 * result handler.
 */
@Suppress("DEPRECATION")
class NoteDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoteDetailBinding
    /**
     * Set once in onCreate before any other method reads it, and replaced only by a successful
     * edit result.
     */
    private lateinit var currentNote: NoteItem
    private val noteViewModel: NoteViewModel by viewModels()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A result other than RESULT_OK, or one without an "UPDATED_NOTE" extra,
     * leaves the note and screen unchanged.
     */
    private val editNoteLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val updatedNote = result.data?.getParcelableExtra<NoteItem>("UPDATED_NOTE")
            updatedNote?.let { note ->
                currentNote = note
                // Redisplaying and then retitling makes the body, images and toolbar all show the
                // edited note.
                displayNoteContent()
                supportActionBar?.title = currentNote.title
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoteDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Android 13 (TIRAMISU) added the class-typed overload, and older versions only have the
        // untyped one. The double-bang makes the extra mandatory: opening this screen without
        // "NOTE_DATA" throws a NullPointerException.
        currentNote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("NOTE_DATA", NoteItem::class.java)!!
        } else {
            intent.getParcelableExtra<NoteItem>("NOTE_DATA")!!
        }

        setupToolbar()
        displayNoteContent()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = currentNote.title
        }
    }

    private fun displayNoteContent() {
        // Show note info
        binding.dateTextView.text = currentNote.date

        // Настройка кликабельных ссылок
        binding.contentTextView.apply {
            // 1. Подготовка текста со ссылками
            val spannable = SpannableString(currentNote.content)
            LinkifyCompat.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)

            // 2. Замена стандартных ссылок на кастомные
            val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            // The copy carries the same text and spans, so spans can be removed from it while
            // their start, end and flags are still read from the untouched original.
            val clickableSpannable = SpannableString(spannable)

            spans.forEach { span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val flags = spannable.getSpanFlags(span)

                // Удаляем стандартную ссылку
                clickableSpannable.removeSpan(span)

                // Добавляем кастомную ссылку с явным указанием обработчика
                clickableSpannable.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // span.url is captured from the original URLSpan, so the replacement
                            // span opens exactly the address Linkify found.
                            launchCustomTab(span.url)
                        }
                    },
                    start,
                    end,
                    flags
                )
            }

            // 3. Настройка поведения
            text = clickableSpannable
            // ClickableSpan receives taps only while a LinkMovementMethod is set. It is set after
            // setTextIsSelectable, which installs a movement method of its own.
            setTextIsSelectable(true)
            movementMethod = LinkMovementMethod.getInstance()

            // 4. Альтернативное решение - дублирующий обработчик
            setOnClickListener {
                // Looks up ClickableSpans in the current selection range and invokes only the
                // first one found.
                val text = text
                if (text is Spannable) {
                    val spans = text.getSpans(selectionStart, selectionEnd, ClickableSpan::class.java)
                    if (spans.isNotEmpty()) {
                        spans.first().onClick(this)
                    }
                }
            }
        }
        // Show images if available
        if (currentNote.images.isNotEmpty()) {
            binding.imagesRecycler.visibility = View.VISIBLE
            binding.imagesRecycler.layoutManager = LinearLayoutManager(
                this@NoteDetailActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            binding.imagesRecycler.adapter = ImagesAdapter(currentNote.images) { imagePath ->
                val intent = Intent(this@NoteDetailActivity, FullScreenImageActivity::class.java)
                intent.putExtra("IMAGE_PATH", imagePath)
                startActivity(intent)
            }
        } else {
            // Needed because this method also runs after an edit, and a note whose images were all
            // removed must hide the list it showed before.
            binding.imagesRecycler.visibility = View.GONE
        }
    }

    //функция обработки ссылок
    private fun launchCustomTab(url: String) {
        // Any exception here, including a missing handler for the scheme, falls back to a second
        // plain ACTION_VIEW. If that fails too, the error is only printed.
        try {
            val uri = url.toUri()
            // Если это не веб-схема, открываем стандартным Intent
            if (uri.scheme != "http" && uri.scheme != "https") {
                // Non-web schemes such as mailto or tel are handed to whatever app handles them.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            }
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setToolbarColor(ContextCompat.getColor(this, R.color.purple_500))
                .build()
            customTabsIntent.launchUrl(this, uri)
        } catch (e: Exception) {
            // Запасной вариант: стандартный Intent
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_note_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow just finishes this activity rather than navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_edit -> {
                openEditNote()
                true
            }
            R.id.action_delete -> {
                showDeleteConfirmationDialog()
                true
            }
            R.id.action_share -> {
                shareNote()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openEditNote() {
        val intent = Intent(this, NoteEditActivity::class.java)
        intent.putExtra("NOTE_DATA", currentNote)
        // Launching through editNoteLauncher is what brings the edited note back into currentNote.
        editNoteLauncher.launch(intent)
    }

    private fun shareNote() {
        // For title "Shop", content "milk" and date "Mon", the shared text is
        // "Shop\n\nmilk\n\nMon": title, body and date separated by blank lines.
        val shareText = "${currentNote.title}\n\n${currentNote.content}\n\n${currentNote.date}"
        ShareCompat.IntentBuilder(this)
            .setType("text/plain")
            .setText(shareText)
            .setChooserTitle(getString(R.string.share_note))
            .startChooser()
    }

    private fun showDeleteConfirmationDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.delete_confirmation)
            .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                noteViewModel.delete(currentNote)
                // The activity closes right after asking the ViewModel to delete, so this screen
                // does not show the deleted note again.
                finish()
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.no) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create()

        // Set properties after dialog is created
        dialog.setOnShowListener {
            // Colors are applied in the show listener because AlertDialog.getButton returns null
            // until the dialog has been shown.
            val purple = ContextCompat.getColor(this, R.color.purple_500)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(purple)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(purple)
        }

        dialog.show()
    }
}

/*
 * Robolectric checks of the note detail screen. Each starts from one stored note that has a web
 * link, a mail address and one image, opened by tapping it in the main list. The tests cover how
 * the note is shown, links opened by span and by real touch, editing with the result passed back,
 * deletion behind a confirmation, and sharing as plain text.
 */
package com.dalveto.magicnotes

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoteDetailActivityTest {
    /**
     * tap finds words by their index in this string, so it must match the shown content character
     * for character.
     */
    private val content = "Сайт https://example.com и почта anna@example.ru"

    @After
    fun tearDown() = resetDatabase()

    /** Stores a note with a link and an image, starts the app and taps the note. */
    private fun openNote(): NoteDetailActivity {
        val image = File(context.filesDir, "img_1.jpg")
        // PNG bytes under a .jpg name: the tests only need a picture that decodes, and decoding
        // goes by the content, not the file name.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Inserted before launch, so the list shows it once the app starts. The fixed date string
        // is what the date view and the share text are compared with.
        runBlocking { dao().insert(NoteItem(title = "Ссылки", content = content, images = listOf(image.path), date = "01.12.2026")) }
        val main = launchApp().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        return startedFrom(main, NoteDetailActivity::class.java)
    }

    private fun NoteDetailActivity.link(index: Int): ClickableSpan {
        val text = findViewById<TextView>(R.id.contentTextView).text as Spanned
        // Sorting by start offset makes the index follow the text order: 0 is the web link and 1
        // the mail address.
        return text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }[index]
    }

    /** Taps the content at a point that falls on [word], then returns what the tap started. */
    private fun NoteDetailActivity.tap(word: String): Intent? {
        val view = findViewById<TextView>(R.id.contentTextView)
        // indexOf takes the first occurrence, so the word should appear once in content.
        val start = content.indexOf(word)
        // Probes along the vertical middle, so the word must lie on the line crossing it.
        val y = view.height / 2f
        // Scans whole pixels from the left for the first x whose character offset falls in the
        // word, end offset included. first throws if no pixel qualifies.
        val x = (0 until view.width).first { view.getOffsetForPosition(it.toFloat(), y) in start..start + word.length }.toFloat()
        val time = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same point make one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The pause keeps the next tap from counting as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Null when the tap started nothing, which is how a tap on plain text shows up.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun showsNoteWithImageThatOpensFullScreen() {
        val detail = openNote()
        assertEquals("Ссылки", detail.supportActionBar!!.title)
        assertEquals("01.12.2026", detail.findViewById<TextView>(R.id.dateTextView).text.toString())
        assertEquals(content, detail.findViewById<TextView>(R.id.contentTextView).text.toString())
        val images = detail.findViewById<RecyclerView>(R.id.imagesRecycler)
        // The image list is laid out asynchronously, so the test waits for its row.
        waitUntil { images.childCount == 1 }

        images.getChildAt(0).performClick()
        val full = startedFrom(detail, FullScreenImageActivity::class.java)
        // The handed-over extra is exactly the stored file path.
        assertEquals(File(context.filesDir, "img_1.jpg").path, full.intent.getStringExtra("IMAGE_PATH"))
        // A non-null drawable shows that the bare path was really loaded.
        assertNotNull(full.findViewById<ImageView>(R.id.fullScreenImageView).drawable)
    }

    @Test
    fun webLinkOpensInCustomTabAndEmailThroughActionView() {
        val detail = openNote()
        val contentView = detail.findViewById<TextView>(R.id.contentTextView)
        // Calls the span's onClick directly, without touch handling, to see what each link starts.
        detail.link(0).onClick(contentView)
        val web = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://example.com", web.dataString)
        // The session extra is added by CustomTabsIntent, so the web link opens in a custom tab.
        assertTrue(web.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        detail.link(1).onClick(contentView)
        val mail = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:anna@example.ru", mail.dataString)
        // The mail address opens a plain ACTION_VIEW of a mailto URI, with no custom tab extras.
        assertFalse(mail.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun tapOpensTheLinkUnderItAndPlainTextNothing() {
        val detail = openNote()
        // Unlike the span test, this goes through a real touch at the word's position.
        assertEquals("mailto:anna@example.ru", detail.tap("anna@example.ru")!!.dataString)
        assertNull(detail.tap("Сайт"))
    }

    @Test
    fun editedNoteIsStoredAndShown() {
        val detail = openNote()
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        // The editor is started for a result, and its request intent is kept so the result can be
        // routed back.
        val request = shadowOf(detail).nextStartedActivityForResult.intent
        // Robolectric does not run started activities, so the editor is built from that intent by
        // hand.
        val edit = Robolectric.buildActivity(NoteEditActivity::class.java, request).setup().get()
        assertEquals(edit.getString(R.string.edit_note), edit.supportActionBar!!.title)
        edit.findViewById<EditText>(R.id.titleEditText).setText("Новые ссылки")
        edit.findViewById<EditText>(R.id.contentEditText).setText("Только текст")
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        // Delivers the editor's result as the system would. The detail screen must then refresh
        // its title and content from it.
        shadowOf(detail).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)

        assertEquals("Новые ссылки", detail.supportActionBar!!.title)
        assertEquals("Только текст", detail.findViewById<TextView>(R.id.contentTextView).text.toString())
        // The write is asynchronous, so the test waits for the content before checking the title.
        waitUntil { storedNotes().single().content == "Только текст" }
        assertEquals("Новые ссылки", storedNotes().single().title)
    }

    @Test
    fun untouchedEditOfOlderNoteClosesWithoutAsking() {
        val detail = openNote()
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        val edit = Robolectric.buildActivity(NoteEditActivity::class.java, shadowOf(detail).nextStartedActivityForResult.intent).setup().get()
        // Nothing was changed, so back must finish the editor at once, with no discard dialog.
        edit.onBackPressedDispatcher.onBackPressed()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun deleteAskedNoKeepsNoteAndYesDeletesIt() {
        val detail = openNote()
        shadowOf(detail).clickMenuItem(R.id.action_delete)
        // Negative on the confirmation keeps both the note and the screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detail.isFinishing)
        assertEquals(1, storedNotes().size)

        shadowOf(detail).clickMenuItem(R.id.action_delete)
        // Positive closes the screen at once, and the stored row disappears asynchronously.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(detail.isFinishing)
        waitUntil { storedNotes().isEmpty() }
    }

    @Test
    fun shareSendsTitleContentAndDate() {
        val detail = openNote()
        shadowOf(detail).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // Expected layout: title, blank line, content, blank line, date.
        assertEquals("Ссылки\n\n$content\n\n01.12.2026", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}

/*
 * Robolectric checks of the note editor, opened from the main screen's add button. A saved note is
 * stored and listed. An empty note is refused, and a missing title is made from the content. A
 * picked image is copied into app storage and can be removed. Back after typing offers discard,
 * cancel or save.
 */
package com.dalveto.magicnotes

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoteEditActivityTest {
    @After
    fun tearDown() = resetDatabase()

    /**
     * Pass an existing main activity to see the saved note in its list; the default launches a
     * fresh app.
     */
    private fun newNoteScreen(main: MainActivity = launchApp().get()): NoteEditActivity {
        main.findViewById<View>(R.id.fabAddNote).performClick()
        return startedFrom(main, NoteEditActivity::class.java)
    }

    private fun NoteEditActivity.type(title: String, content: String) {
        findViewById<EditText>(R.id.titleEditText).setText(title)
        findViewById<EditText>(R.id.contentEditText).setText(content)
    }

    @Test
    fun addedNoteIsStoredAndListed() {
        val main = launchApp().get()
        val edit = newNoteScreen(main)
        edit.type("Список дел", "Позвонить маме")
        shadowOf(edit).clickMenuItem(R.id.menu_save)

        assertTrue(edit.isFinishing)
        // Saving closes the editor before the asynchronous write lands, hence the wait.
        waitUntil { storedNotes().isNotEmpty() }
        assertEquals("Позвонить маме", storedNotes().single().content)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.childCount == 1 }
    }

    @Test
    fun emptyContentWithoutImageIsRefusedAndEmptyTitleComesFromContent() {
        val edit = newNoteScreen()
        // With nothing typed and no image, save must keep the editor open and set the error on the
        // content layout.
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        assertFalse(edit.isFinishing)
        assertEquals(
            edit.getString(R.string.content_or_image_required),
            edit.findViewById<TextInputLayout>(R.id.contentInputLayout).error
        )

        edit.type("", "Купить подарки к празднику для всех")
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        waitUntil { storedNotes().isNotEmpty() }
        // The empty title becomes the content's first 20 characters plus an ellipsis: "Купить
        // подарки к пра" is 20 characters long.
        assertEquals("Купить подарки к пра...", storedNotes().single().title)
    }

    @Test
    fun pickedImageIsCopiedAndListedAndRemoveDropsIt() {
        val edit = newNoteScreen()
        edit.findViewById<View>(R.id.addImageButton).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // The resolver shadow serves the PNG bytes for this URI when the editor opens it.
        shadowOf(edit.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        val images = edit.findViewById<RecyclerView>(R.id.imagesRecycler)
        waitUntil { images.childCount == 1 }
        // The editor must copy the picked bytes, unchanged, into filesDir under an img_ name
        // instead of keeping the content URI.
        val copies = edit.filesDir.listFiles()!!.filter { it.name.startsWith("img_") }
        assertArrayEquals(png, copies.single().readBytes())

        images.getChildAt(0).findViewById<View>(R.id.removeButton).performClick()
        // With its only image removed, the image list is hidden.
        assertEquals(View.GONE, images.visibility)
    }

    @Test
    fun backAfterTypingAsksToDiscardCancelOrSave() {
        val main = launchApp().get()
        val edit = newNoteScreen(main)
        edit.type("Черновик", "Текст")
        edit.onBackPressedDispatcher.onBackPressed()
        // Negative keeps the editor open with the typed text.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(edit.isFinishing)
        edit.onBackPressedDispatcher.onBackPressed()
        // Positive discards: the editor closes and nothing is stored.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(edit.isFinishing)
        assertTrue(storedNotes().isEmpty())

        val again = newNoteScreen(main)
        again.type("Черновик", "Текст")
        again.onBackPressedDispatcher.onBackPressed()
        // Neutral saves the draft and then closes; the stored title is awaited because the write
        // is asynchronous.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(again.isFinishing)
        waitUntil { storedNotes().isNotEmpty() }
        assertEquals("Черновик", storedNotes().single().title)
    }
}

/*
 * Robolectric check that the main list shows notes newest first and that tapping a row opens its
 * detail screen. Notes go straight into the database before launch, and each test resets the
 * database afterwards.
 */
package com.dalveto.magicnotes

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun listsNotesNewestFirstAndOpensTappedNote() {
        runBlocking {
            dao().insert(NoteItem(title = "Покупки", content = "Хлеб и молоко"))
            dao().insert(NoteItem(title = "Встреча", content = "В пятницу в 10"))
        }
        val activity = launchApp().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously from the database, so the test waits for the rows instead
        // of reading them at once.
        waitUntil { list.childCount == 2 }
        val titles = (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.note_title).text.toString() }
        // The note inserted second must be listed first.
        assertEquals(listOf("Встреча", "Покупки"), titles)

        // Row 1 is the older note; its title must reach the action bar and its content the content
        // view.
        list.getChildAt(1).performClick()
        val detail = startedFrom(activity, NoteDetailActivity::class.java)
        assertEquals("Покупки", detail.supportActionBar!!.title)
        assertEquals("Хлеб и молоко", detail.findViewById<TextView>(R.id.contentTextView).text.toString())
    }
}

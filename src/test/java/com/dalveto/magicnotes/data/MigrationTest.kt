/*
 * Checks Room's upgrade of old note tables. upgrade writes a notes table at an old schema version
 * with plain SQLite, then opens it through NoteDatabase and reads every note back. In the
 * version-2 case, the added type and audio columns default to 0 and null, and a NULL images column
 * becomes an empty list. In the version-3 case, rows come through unchanged.
 */
package com.dalveto.magicnotes.data

import android.database.sqlite.SQLiteDatabase
import com.dalveto.magicnotes.NoteItem
import com.dalveto.magicnotes.context
import com.dalveto.magicnotes.resetDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @After
    fun tearDown() = resetDatabase()

    /** Writes note_database at [version] with plain SQLite, then opens it through the app. */
    private fun upgrade(version: Int, columns: String, vararg rows: String): List<NoteItem> {
        // The databases directory may not exist yet in a fresh test environment.
        val file = context.applicationContext.getDatabasePath("note_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, $columns)")
            rows.forEach { db.execSQL("INSERT INTO notes VALUES ($it)") }
            // Room reads this user version to decide which migrations to run when it opens the
            // file.
            db.version = version
        }
        return runBlocking { NoteDatabase.getDatabase(context).noteDao().getAllNotesSync() }
    }

    @Test
    fun version2NotesGetTextTypeAndNoAudio() {
        val notes = upgrade(
            2, "title TEXT NOT NULL, content TEXT NOT NULL, images TEXT, date TEXT NOT NULL",
            "1, 'Старая', 'Текст', '[\"/data/a.jpg\"]', '01.02.2024'",
            "2, 'Без картинок', 'Ещё', NULL, '02.02.2024'"
        )
        // Notes come back with id 2 before id 1, so the expected list follows that order.
        assertEquals(
            listOf(
                NoteItem(2, "Без картинок", "Ещё", emptyList(), "02.02.2024", 0, null),
                NoteItem(1, "Старая", "Текст", listOf("/data/a.jpg"), "01.02.2024", 0, null)
            ),
            notes
        )
    }

    @Test
    fun version3NotesKeepTypeAndAudio() {
        val notes = upgrade(
            3, "title TEXT NOT NULL, content TEXT NOT NULL, images TEXT NOT NULL DEFAULT '[]', " +
                "date TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, audioUri TEXT",
            "5, 'Голос', 'Голосовая заметка', '[]', '03.03.2024', 1, 'file:///data/voice.m4a'"
        )
        assertEquals(
            listOf(NoteItem(5, "Голос", "Голосовая заметка", emptyList(), "03.03.2024", 1, "file:///data/voice.m4a")),
            notes
        )
    }
}

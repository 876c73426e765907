/*
 * Pass-through from the view model to NoteDao. allNotes is fetched once at construction, so all
 * observers share that one LiveData.
 */
package com.dalveto.magicnotes.data

import androidx.lifecycle.LiveData
import com.dalveto.magicnotes.NoteItem

class NoteRepository(private val noteDao: NoteDao) {
    val allNotes: LiveData<List<NoteItem>> = noteDao.getAllNotes()

    suspend fun insert(note: NoteItem) {
        noteDao.insert(note)
    }

    suspend fun update(note: NoteItem) {
        noteDao.update(note)
    }

    suspend fun delete(note: NoteItem) {
        noteDao.delete(note)
    }

    suspend fun getAllNotesSync(): List<NoteItem> {
        return noteDao.getAllNotesSync()
    }
}

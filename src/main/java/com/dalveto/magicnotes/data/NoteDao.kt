/*
 * Room data access for the notes table: one query observed through LiveData, the same query as a
 * one-shot suspend read, and suspend insert, update and delete calls.
 */
package com.dalveto.magicnotes.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dalveto.magicnotes.NoteItem

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY id DESC")
    fun getAllNotes(): LiveData<List<NoteItem>>

    @Insert
    suspend fun insert(note: NoteItem)

    @Update
    suspend fun update(note: NoteItem)

    @Delete
    suspend fun delete(note: NoteItem)

    /**
     * Same highest-id-first order as getAllNotes, but returns a single snapshot instead of a value
     * that updates on change.
     */
    @Query("SELECT * FROM notes ORDER BY id DESC")
    suspend fun getAllNotesSync(): List<NoteItem>

    @Query("DELETE FROM notes WHERE id = :noteId")
    suspend fun deleteById(noteId: Int)
}

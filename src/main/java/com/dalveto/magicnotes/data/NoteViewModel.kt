/*
 * Gives the UI the observable note list and runs writes as coroutines in viewModelScope, which
 * cancels them when the view model is cleared. init wires database, DAO and repository before
 * allNotes is assigned, so the list is ready as soon as the object exists.
 */
package com.dalveto.magicnotes.data

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.dalveto.magicnotes.NoteItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: NoteRepository
    val allNotes: LiveData<List<NoteItem>>

    init {
        val noteDao = NoteDatabase.getDatabase(application).noteDao()
        repository = NoteRepository(noteDao)
        allNotes = repository.allNotes
    }

    /**
     * Each write returns its launched Job, so a caller can join or cancel it.
     */
    fun insert(note: NoteItem) = viewModelScope.launch { repository.insert(note) }
    fun update(note: NoteItem) = viewModelScope.launch { repository.update(note) }
    fun delete(note: NoteItem) = viewModelScope.launch { repository.delete(note) }

    // Сохранение голосовой заметки
    fun insertVoiceNote(title: String, audioUri: Uri): Job {
        return viewModelScope.launch {
            // The date is stored as day.month.year text, formatted at insert time in the device's
            // default locale, not as a timestamp.
            val dateStr = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(java.util.Date())
            // TYPE_VOICE marks a voice note. The Uri is kept as its string form.
            val note = NoteItem(
                title = title,
                content = "Голосовая заметка",
                date = dateStr,
                type = NoteItem.TYPE_VOICE, // голосовая заметка
                audioUri = audioUri.toString()
            )
            repository.insert(note)
        }
    }

    /**
     * One-shot suspend read, so it must be called from a coroutine. Unlike allNotes, it does not
     * update later.
     */
    suspend fun getAllNotesSync(): List<NoteItem> {
        return repository.getAllNotesSync()
    }
}

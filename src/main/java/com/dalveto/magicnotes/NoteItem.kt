/*
 * Defines a note stored as a row of the Room table "notes" that can also be passed through a
 * Parcel. A note is either text or voice, chosen by `type`, and voice notes point at their
 * recording through `audioUri`. Field defaults let callers omit the id (Room assigns it on
 * insert), images and the date, which is today's date formatted as day.month.year.
 */
package com.dalveto.magicnotes

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Entity(tableName = "notes")
data class NoteItem(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val title: String,
    val content: String,
    var images: List<String> = listOf(),
    val date: String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date()),
    val type: Int = TYPE_TEXT,  // 0 - текстовая, 1 - голосовая
    var audioUri: String? = null
) : Parcelable {
    /**
     * Voice notes show a fixed label whatever their content holds. Text longer than 30 characters
     * is cut to its first 30 plus "...", so a 45-character note shows 33 characters.
     */
    val previewContent: String
        get() = when {
            type == TYPE_VOICE -> "Голосовая заметка"
            content.length > 30 -> "${content.take(30)}..."
            else -> content
        }

    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_VOICE = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<NoteItem> {
            // Reads fields in exactly the order writeToParcel writes them, so both must change
            // together. Title, content, images and date are asserted non-null and throw if a null
            // was read, while audioUri may stay null.
            override fun createFromParcel(parcel: Parcel) = NoteItem(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()
            )
            override fun newArray(size: Int) = arrayOfNulls<NoteItem>(size)
        }
    }

    /**
     * The write order here is the contract that createFromParcel depends on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeStringList(images)
        parcel.writeString(date)
        parcel.writeInt(type)
        parcel.writeString(audioUri)
    }

    override fun describeContents() = 0
}

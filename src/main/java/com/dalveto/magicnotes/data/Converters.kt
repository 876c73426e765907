/*
 * Room type converters that store a list of strings as one JSON text column and a Uri as its
 * string form; each pair of functions reads back what the other writes.
 */
package com.dalveto.magicnotes.data

import android.net.Uri
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class Converters {
    private val gson = Gson()
    private val stringListType: Type = object : TypeToken<List<String>>() {}.type

    @TypeConverter
    fun fromStringList(value: List<String>): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun toStringList(value: String?): List<String> {
        // Null, empty or unparsable text, and a JSON null, all read back as an empty list, so a
        // bad value never fails the row load.
        return if (value.isNullOrEmpty()) emptyList() else try {
            gson.fromJson(value, stringListType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @TypeConverter
    fun fromUri(uri: Uri?): String? = uri?.toString()

    @TypeConverter
    fun toUri(uriString: String?): Uri? = uriString?.let { Uri.parse(it) }
}

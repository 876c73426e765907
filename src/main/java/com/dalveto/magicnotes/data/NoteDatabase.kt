/*
 * Builds the single Room database for notes at version 4, with Converters handling list and Uri
 * columns. getDatabase creates the shared instance under a lock on first use and registers two
 * migrations, so files at version 2 or 3 open at version 4. The 2-to-4 step rebuilds the notes
 * table and copies the rows, filling columns that older files lack with defaults.
 */
package com.dalveto.magicnotes.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalveto.magicnotes.NoteItem

@Database(entities = [NoteItem::class], version = 4, exportSchema = false)
@TypeConverters(Converters::class)
abstract class NoteDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    companion object {
        @Volatile
        private var INSTANCE: NoteDatabase? = null

        private val MIGRATION_2_TO_4 = object : Migration(2, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Проверяем существование колонок type и audioUri
                val hasTypeColumn = try {
                    database.query("SELECT type FROM notes LIMIT 1").close()
                    true
                } catch (e: Exception) { false }

                val hasAudioUriColumn = try {
                    database.query("SELECT audioUri FROM notes LIMIT 1").close()
                    true
                } catch (e: Exception) { false }

                // Создаём новую таблицу с актуальной схемой
                database.execSQL("""
                    CREATE TABLE notes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        title TEXT NOT NULL,
                        content TEXT NOT NULL,
                        images TEXT NOT NULL DEFAULT '[]',
                        date TEXT NOT NULL,
                        type INTEGER NOT NULL DEFAULT 0,
                        audioUri TEXT
                    )
                """)

                // Копируем данные, обрабатывая отсутствующие колонки
                database.execSQL("""
                    INSERT INTO notes_new (id, title, content, images, date, type, audioUri)
                    SELECT id, title, content, 
                           COALESCE(images, '[]'),
                           date,
                           ${if (hasTypeColumn) "type" else "0"},
                           ${if (hasAudioUriColumn) "audioUri" else "NULL"}
                    FROM notes
                """)

                // Drop must come before rename, since the name notes has to be free before
                // notes_new can take it.
                database.execSQL("DROP TABLE notes")
                database.execSQL("ALTER TABLE notes_new RENAME TO notes")
            }
        }

        /**
         * The body is empty, so a version 3 file is marked version 4 with no table changes.
         * Registering it still gives Room a path from 3; without a path, opening such a file
         * fails.
         */
        private val MIGRATION_3_TO_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Изменений схемы нет
            }
        }

        fun getDatabase(context: Context): NoteDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the long-lived instance holds no Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NoteDatabase::class.java,
                    "note_database"
                )
                    .addMigrations(MIGRATION_2_TO_4, MIGRATION_3_TO_4) // Поддержка миграций
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}

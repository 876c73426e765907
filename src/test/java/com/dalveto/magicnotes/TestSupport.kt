package com.dalveto.magicnotes

import android.os.Looper
import com.dalveto.magicnotes.data.NoteDao
import com.dalveto.magicnotes.data.NoteDatabase
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

val context: android.app.Application get() = RuntimeEnvironment.getApplication()

fun dao(): NoteDao = NoteDatabase.getDatabase(context).noteDao()

/** Closes the shared database and deletes its file, so that the next test starts empty. */
fun resetDatabase() {
    val field = NoteDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as NoteDatabase?)?.run {
        val file = java.io.File(openHelper.writableDatabase.path!!)
        close()
        android.database.sqlite.SQLiteDatabase.deleteDatabase(file)
    }
    field.set(null, null)
}

/** Starts the app as the launcher does: the manifest's launcher intent. */
fun launchApp(): ActivityController<MainActivity> {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup()
}

/** Runs the main looper until Room's background work has come back and the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

/** Builds the activity that [from] started last, checking that it is of [type]. */
fun <T : android.app.Activity> startedFrom(from: android.app.Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    org.junit.Assert.assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun storedNotes(): List<NoteItem> = kotlinx.coroutines.runBlocking { dao().getAllNotesSync() }

/** Clicks a button of the dialog shown last and lets its handler run. */
fun clickDialogButton(which: Int) {
    (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

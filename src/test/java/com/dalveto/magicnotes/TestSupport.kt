/*
 * Shared Robolectric helpers for the app's tests: they reach the app's single NoteDatabase, clear
 * it between tests, start the launcher activity, pump the main looper while waiting for
 * asynchronous work, and drive started activities and dialogs. Tests call resetDatabase from
 * @After, so each test opens a fresh database file through dao or the app.
 */
package com.dalveto.magicnotes

import android.app.Activity
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.dalveto.magicnotes.data.NoteDao
import com.dalveto.magicnotes.data.NoteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

val context: Application get() = RuntimeEnvironment.getApplication()

fun dao(): NoteDao = NoteDatabase.getDatabase(context).noteDao()

/** Closes the shared database and deletes its file, so that the next test starts empty. */
fun resetDatabase() {
    // INSTANCE is private, so the test uses reflection to read it and clear it.
    val field = NoteDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as NoteDatabase?)?.run {
        // The path is read before close, because the helper cannot open the database once it is
        // closed.
        val file = File(openHelper.writableDatabase.path!!)
        close()
        SQLiteDatabase.deleteDatabase(file)
    }
    // The field is cleared even when no instance existed, so it never keeps a closed database.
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
    // Each round advances the looper by 20 ms and sleeps 10 ms of real time so Room's threads can
    // finish. After 300 rounds, or up to 6 s of looper time, the test fails.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

/** Builds the activity that [from] started last, checking that it is of [type]. */
fun <T : Activity> startedFrom(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun storedNotes(): List<NoteItem> = runBlocking { dao().getAllNotesSync() }

/** Clicks a button of the dialog shown last and lets its handler run. */
fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog)
        .getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

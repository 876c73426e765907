/*
 * Robolectric checks of the settings dialog opened from the main menu. They cover the PIN switch
 * with four digits and with fewer, the PIN prompt MainActivity shows at launch, and exporting
 * notes with their images to a zip and importing it back. They also cover closing the dialog while
 * that work runs, export with no notes, and import of a file that is not a zip. Backups go through
 * the backup item dialog. For import, the pick is answered with a content URI whose bytes the
 * resolver shadow serves.
 */
package com.dalveto.magicnotes

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The same preferences file and PIN_CODE key that MainActivity reads at launch.
     */
    private val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Exports are expected in a MagicNotesExports folder under the public Documents directory.
     */
    private val exportDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MagicNotesExports")

    @After
    fun tearDown() = resetDatabase()

    private fun openSettings(main: MainActivity): View {
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // show commits the fragment asynchronously, so the test waits for its view before looking
        // it up.
        waitUntil { main.supportFragmentManager.findFragmentByTag("settings")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("settings")!!.requireView()
    }

    /** Picks export (0) or import (1) in the backup dialog. */
    private fun backup(settings: View, option: Int) {
        settings.findViewById<View>(R.id.btnBackup).performClick()
        // Lets the item dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
    }

    /**
     * Depth-first search for the first EditText in a view tree. The PIN prompt's field is made in
     * code with no id, so it cannot be found by id.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    @Test
    fun pinIsSavedWithFourDigitsRefusedOtherwiseAndRemoved() {
        val settings = openSettings(launchApp().get())
        val switch = settings.findViewById<SwitchCompat>(R.id.switchPinCode)
        val pin = settings.findViewById<EditText>(R.id.etPinCode)
        pin.setText("1234")
        // Switching on stores the typed PIN, and switching off removes the key.
        switch.isChecked = true
        assertEquals("1234", prefs.getString("PIN_CODE", null))
        switch.isChecked = false
        assertNull(prefs.getString("PIN_CODE", null))

        pin.setText("123")
        // Three digits: a toast appears, the switch turns back off and nothing is stored.
        switch.isChecked = true
        assertEquals(context.getString(R.string.pin_must_be_4_digits), ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)
        assertNull(prefs.getString("PIN_CODE", null))
    }

    @Test
    fun keptPinIsAskedBeforeNotesShow() {
        // commit writes synchronously, so the PIN is in place before MainActivity reads it.
        prefs.edit().putString("PIN_CODE", "1234").commit()
        runBlocking { dao().insert(NoteItem(title = "Тайна", content = "Никому")) }
        val main = launchApp().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val prompt = { ShadowDialog.getLatestDialog() as AlertDialog }
        prompt().window!!.decorView.editText()!!.setText("0000")
        // A wrong PIN shows pin_incorrect and never reaches showNotes, so the list has no adapter.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast())
        assertNull(list.adapter)

        // The prompt found here is a new one, shown again after the wrong entry.
        assertTrue(prompt().isShowing)
        prompt().window!!.decorView.editText()!!.setText("1234")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { list.childCount == 1 }

        // A second launch asks again, and cancel finishes that activity.
        val other = launchApp().get()
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(other.isFinishing)
    }

    @Test
    fun exportedZipImportsIntoEmptyDatabase() {
        // Three known bytes, so the imported copy can be compared byte for byte.
        val image = File(context.filesDir, "img_5.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        runBlocking {
            dao().insert(NoteItem(title = "С картинкой", content = "Фото", images = listOf(image.path)))
            dao().insert(NoteItem(title = "Просто текст", content = "Без фото"))
        }
        val main = launchApp().get()
        backup(openSettings(main), 0)
        // Export runs in the background and reports success with a toast that starts with
        // export_success.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(context.getString(R.string.export_success)) == true }
        val zip = exportDir.listFiles()!!.single()
        ZipFile(zip).use {
            val json = it.getInputStream(it.getEntry("notes_meta.json")).bufferedReader().readText()
            assertTrue(json.contains("С картинкой") && json.contains("Просто текст"))
            // Images are stored under media/images with their names kept, beside notes_meta.json,
            // which holds the notes.
            assertTrue(it.getEntry("media/images/img_5.jpg") != null)
        }

        // Empties the database, so the import must recreate both notes.
        runBlocking { storedNotes().forEach { dao().delete(it) } }
        backup(main.supportFragmentManager.findFragmentByTag("settings")!!.requireView(), 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        val uri = Uri.parse("content://downloads/backup.zip")
        var readOn: Thread? = null
        // The wrapper records which thread reads the archive, to show that the import reads off
        // the main thread.
        shadowOf(main.contentResolver).registerInputStream(uri, object : FilterInputStream(ByteArrayInputStream(zip.readBytes())) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { readOn = Thread.currentThread() }
        })
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        waitUntil { storedNotes().size == 2 }
        assertNotEquals(Looper.getMainLooper().thread, readOn)
        val imported = File(storedNotes().single { it.title == "С картинкой" }.images.single())
        // Imported images land one directory below imported_media in filesDir, with their names
        // and bytes kept.
        assertEquals(File(context.filesDir, "imported_media").path, imported.parentFile!!.parent)
        assertEquals("img_5.jpg", imported.name)
        assertEquals(listOf<Byte>(9, 8, 7), imported.readBytes().toList())
    }

    @Test
    fun closingSettingsDuringExportOrImportEndsQuietly() {
        runBlocking { dao().insert(NoteItem(title = "Заметка", content = "Текст")) }
        val main = launchApp().get()
        val crashes = mutableListOf<Throwable>()
        // Uncaught errors on this thread are collected, so the test can check that none happened.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Counts down on each closing: export's, then import's.
        val closed = CountDownLatch(2)
        // Closes the dialog while its work waits to come back from the background, then lets that
        // work end.
        val close = {
            val settings = main.supportFragmentManager.findFragmentByTag("settings")!!
            val work = settings.lifecycleScope.coroutineContext[Job]!!
            main.supportFragmentManager.beginTransaction().remove(settings).commitNow()
            closed.countDown()
            waitUntil { work.isCompleted }
        }
        try {
            backup(openSettings(main), 0)
            // Time for the notes to be read in the background.
            Thread.sleep(200)
            close()
            // Reopens the dialog for the import; the export's close has already brought the latch
            // down to one.
            backup(openSettings(main), 1)
            val pick = shadowOf(main).nextStartedActivityForResult
            val uri = Uri.parse("content://downloads/backup.zip")
            // The picked file is copied only once the dialog is closed.
            shadowOf(main.contentResolver).registerInputStream(uri, object : FilterInputStream(ByteArrayInputStream(ByteArray(0))) {
                // Every read waits until both closes have happened, so the import's copy is still
                // pending when its dialog goes away.
                override fun read(b: ByteArray, off: Int, len: Int) = closed.await().let { super.read(b, off, len) }
            })
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            // This close brings the latch to zero and releases the waiting read after the dialog
            // is gone.
            close()
        } finally {
            // Restores the handler so that later tests are unaffected.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun exportWithoutNotesAndImportOfNoZipStoreNothing() {
        val main = launchApp().get()
        val settings = openSettings(main)
        backup(settings, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.no_notes_to_export) }
        // isNullOrEmpty also accepts a folder that was never created, where listFiles returns
        // null.
        assertTrue(exportDir.listFiles().isNullOrEmpty())

        backup(settings, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        val uri = Uri.parse("content://downloads/notes.txt")
        // Plain text served as the picked file, so reading it as a zip fails.
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream("не архив".toByteArray()))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The failure is reported by a toast that starts with import_error, and nothing is stored.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(context.getString(R.string.import_error)) == true }
        assertTrue(storedNotes().isEmpty())
    }
}

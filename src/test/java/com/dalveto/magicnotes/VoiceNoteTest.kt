/*
 * Robolectric tests of voice notes through MainActivity. Recording with the microphone permission
 * granted stores one voice note and lists it with a play button, and refusing the permission
 * stores nothing. Playing a seeded note switches the row's icon, moves its seek bar forward and
 * then stops. Each test starts from the launcher and waits on the looper with waitUntil. tearDown
 * clears the database afterwards, so notes from one test never leak into the next.
 */
package com.dalveto.magicnotes

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceNoteTest {
    @After
    fun tearDown() = resetDatabase()

    private fun openVoiceDialog(main: MainActivity): View {
        main.findViewById<View>(R.id.fabAddVoice).performClick()
        // The dialog fragment's view exists only after the fragment transaction has run on the
        // main looper, so the click alone is not enough.
        waitUntil { main.supportFragmentManager.findFragmentByTag("voice_note")?.view != null }
        return (main.supportFragmentManager.findFragmentByTag("voice_note") as DialogFragment).requireView()
    }

    @Test
    fun recordedVoiceNoteIsStoredAndListed() {
        // The permission is granted before launch, so the start click records at once instead of
        // asking.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launchApp().get()
        val dialog = openVoiceDialog(main)
        dialog.findViewById<EditText>(R.id.etTitle).setText("Идея")
        dialog.findViewById<View>(R.id.btnStartStop).performClick()
        assertEquals(main.getString(R.string.recording_in_progress), dialog.findViewById<TextView>(R.id.tvStatus).text)
        // A second click on the same button stops recording, and that leads to the save.
        dialog.findViewById<View>(R.id.btnStartStop).performClick()

        waitUntil { storedNotes().isNotEmpty() }
        val note = storedNotes().single()
        assertEquals(NoteItem.TYPE_VOICE, note.type)
        assertEquals("Идея", note.title)
        // audioUri holds a URI string, so only its path is compared with filesDir.
        val path = Uri.parse(note.audioUri).path!!
        assertTrue(path.startsWith(main.filesDir.path) && path.endsWith(".m4a"))
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.childCount == 1 }
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.play_button).visibility)
    }

    @Test
    fun refusedPermissionRecordsNothing() {
        val main = launchApp().get()
        val dialog = openVoiceDialog(main)
        dialog.findViewById<View>(R.id.btnStartStop).performClick()
        // This test grants no permission, so the start click must have sent a request.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // The test stands in for the system's answer by calling the result callback directly with
        // a denial.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(main.getString(R.string.record_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals("", dialog.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(storedNotes().isEmpty())
    }

    @Test
    fun playButtonPlaysShowsProgressAndStops() {
        // Frames come only as the test moves the clock; otherwise the seek bar's redraws would run
        // the clock on to the end of the recording.
        ShadowChoreographer.setPaused(true)
        val audio = Uri.fromFile(File(context.filesDir, "voice_1.m4a"))
        // The shadow player plays no real file. It uses the media info registered for this data
        // source, here 60 000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, audio), ShadowMediaPlayer.MediaInfo(60_000, 0))
        runBlocking {
            dao().insert(NoteItem(title = "Другой", content = "", type = NoteItem.TYPE_VOICE, audioUri = audio.toString()))
            dao().insert(NoteItem(title = "Голос", content = "", type = NoteItem.TYPE_VOICE, audioUri = audio.toString()))
        }
        val list = launchApp().get().findViewById<RecyclerView>(R.id.recyclerView)
        val row = { position: Int -> list.findViewHolderForAdapterPosition(position)!!.itemView }
        // The check compares drawable constant states, because the icon comes from a resource, and
        // a fresh load of the same resource shares its constant state.
        val shows = { icon: Int -> row(0).findViewById<ImageView>(R.id.play_button).drawable.constantState == context.getDrawable(icon)!!.constantState }
        waitUntil { list.childCount == 2 }

        row(0).findViewById<View>(R.id.play_button).performClick()
        // 2000 ms of progress needs at least 100 waitUntil rounds of 20 ms, which shows that
        // playback follows the looper clock.
        waitUntil { shows(R.drawable.ic_pause) && row(0).findViewById<SeekBar>(R.id.seekBar).progress >= 2000 }
        assertNotEquals("00:00", row(0).findViewById<TextView>(R.id.duration).text.toString())

        // Dragging the other row's seek bar leaves the playing note where it was.
        val other = row(1).findViewById<SeekBar>(R.id.seekBar)
        val time = SystemClock.uptimeMillis()
        // The touch goes down at the left edge, then moves and lifts at the middle, like a user
        // dragging the other note to about half.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to other.width / 2f, MotionEvent.ACTION_UP to other.width / 2f).forEach { (action, x) ->
            other.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, other.height / 2f, 0))
        }
        // Steps of 100 ms, so that frames rebind the playing row in between.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(row(0).findViewById<SeekBar>(R.id.seekBar).progress >= 2000)

        row(0).findViewById<View>(R.id.play_button).performClick()
        waitUntil { shows(R.drawable.ic_play) }
    }
}

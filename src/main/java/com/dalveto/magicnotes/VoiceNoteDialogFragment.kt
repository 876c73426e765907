/*
 * Records a voice note from the microphone and hands it to the host activity's view model. One
 * button toggles the work: with no recorder it starts one, asking for RECORD_AUDIO first if
 * needed. With a recorder it stops, stores the note under the typed title and closes the dialog.
 * The recorder and its output file are the state shared between start and stop. onDestroyView
 * releases a recorder that is still running.
 */
package com.dalveto.magicnotes

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import java.io.File

/**
 * The voice note dialog (dialog_voice_note): btnStartStop starts recording into the app's files
 * and stops it, and the recording is stored through NoteViewModel.insertVoiceNote.
 */
class VoiceNoteDialogFragment : DialogFragment() {
    /**
     * Non-null exactly while recording; the click handler uses it to choose between stopping and
     * starting.
     */
    private var recorder: MediaRecorder? = null
    private var audioFile: File? = null

    /**
     * Registered as a field so that it exists before the fragment starts, as the Activity Result
     * API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRecording()
        } else {
            Toast.makeText(requireContext(), R.string.record_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_voice_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnStartStop).setOnClickListener {
            when {
                recorder != null -> stopRecording()
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> startRecording()
                else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    /**
     * The no-argument MediaRecorder constructor is deprecated on newer API levels, so its warning
     * is suppressed here.
     */
    @Suppress("DEPRECATION")
    private fun startRecording() {
        // A millisecond timestamp in the name gives each recording its own file in app-private
        // storage.
        val file = File(requireContext().filesDir, "voice_${System.currentTimeMillis()}.m4a")
        // MediaRecorder needs source, then format, then encoder and output file, before prepare
        // and start. Another order makes it throw IllegalStateException.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // recorder and audioFile are set only after prepare and start return, so a failure there
        // leaves both unset.
        audioFile = file
        requireView().findViewById<TextView>(R.id.tvStatus).setText(R.string.recording_in_progress)
        requireView().findViewById<Button>(R.id.btnStartStop).setText(R.string.stop_recording)
    }

    private fun stopRecording() {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        // A blank title falls back to the voice_note string. The host must be MainActivity, or the
        // cast below throws.
        val title = requireView().findViewById<EditText>(R.id.etTitle).text.toString().trim()
        (requireActivity() as MainActivity).noteViewModel
            .insertVoiceNote(title.ifEmpty { getString(R.string.voice_note) }, Uri.fromFile(audioFile))
        dismiss()
    }

    /**
     * Closing the dialog mid-recording releases the recorder without calling stop, and no note is
     * stored.
     */
    override fun onDestroyView() {
        recorder?.release()
        recorder = null
        super.onDestroyView()
    }
}

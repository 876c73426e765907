/*
 * Settings dialog that keeps a four-digit PIN in private shared preferences and backs notes up to
 * a zip archive. Export reads every note from the host activity's view model, then writes it as
 * one JSON entry plus audio and image files under "media/" into a timestamped zip in a public
 * Documents subfolder. Import copies a picked zip into a cache folder, parses the JSON, extracts
 * media into a fresh per-import folder, points each note's paths at the extracted files and
 * inserts the notes one by one. Both backup flows run in the fragment's lifecycleScope and use the
 * binding for progress, which exists only between onCreateView and onDestroyView.
 */
package com.dalveto.magicnotes

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalveto.magicnotes.databinding.DialogSettingsBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class SettingsDialogFragment : DialogFragment() {

    private var _binding: DialogSettingsBinding? = null
    /**
     * Throws a NullPointerException if read after onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var exportDir: File
    private val gson = Gson()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. A null uri means the picker was cancelled, and nothing happens.
     */
    private val importFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { importNotesFromUri(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPreferences = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // Exports land in Documents/MagicNotesExports on shared storage, and the folder is created
        // once if missing.
        exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MagicNotesExports")
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }

        // setupUI runs before the listeners are attached, so restoring the switch from saved state
        // does not trigger enablePinCode or disablePinCode.
        setupUI()
        setupListeners()
    }

    private fun setupUI() {
        // A stored PIN is the only source of the switch's initial state.
        val pinExists = sharedPreferences.getString("PIN_CODE", null) != null
        binding.switchPinCode.isChecked = pinExists
        updatePinCodeVisibility(pinExists)

        if (pinExists) {
            binding.etPinCode.setText(sharedPreferences.getString("PIN_CODE", ""))
        }
    }

    private fun setupListeners() {
        // When enablePinCode rejects the PIN, it unchecks the switch, and that re-enters this
        // listener with false, so disablePinCode and its toast run nested inside the outer call.
        binding.switchPinCode.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                enablePinCode()
            } else {
                disablePinCode()
            }
            updatePinCodeVisibility(isChecked)
        }

        binding.btnBackup.setOnClickListener {
            showBackupOptionsDialog()
        }
    }

    private fun showBackupOptionsDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.backup_title))
        val options = arrayOf(getString(R.string.export_notes), getString(R.string.import_notes))
        // Indexes follow the options array: 0 exports and 1 opens the system picker filtered to
        // zip files.
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> exportAllNotesToZip()
                1 -> importFileLauncher.launch("application/zip")
            }
        }
        builder.setNegativeButton(getString(R.string.cancel), null)
        
        val dialog = builder.create()
        // Buttons exist only once the dialog is shown, so the colour is applied in the show
        // listener rather than before show().
        dialog.setOnShowListener {
            val color = ContextCompat.getColor(requireContext(), R.color.purple_500)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(color)
        }
        dialog.show()
    }

    private fun exportAllNotesToZip() {
        lifecycleScope.launch {
            try {
                showProgress(true, getString(R.string.preparing_data))
                // Casting to MainActivity throws if the host is another activity, and the generic
                // catch below reports that as an export error.
                val notes = withContext(Dispatchers.IO) {
                    (requireActivity() as MainActivity).noteViewModel.getAllNotesSync()
                }

                // An empty note list ends the flow before any zip file is created.
                if (notes.isEmpty()) {
                    showToast(getString(R.string.no_notes_to_export))
                    showProgress(false)
                    return@launch
                }

                // Names are only unique to the second, so two exports within one second write the
                // same file, and the second truncates the first.
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                val zipFile = File(exportDir, "notes_export_$timestamp.zip")

                withContext(Dispatchers.IO) { ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                    // 1. Save JSON
                    val json = gson.toJson(notes)
                    // The import reads back exactly this entry name.
                    zipOut.putNextEntry(ZipEntry("notes_meta.json"))
                    zipOut.write(json.toByteArray())
                    zipOut.closeEntry()

                    // 2. Add Media; a failing file is skipped
                    notes.forEach { note ->
                        note.audioUri?.let {
                            try {
                                // Only the path part of the parsed URI is used. The entry name
                                // keeps only the file name, so two audio files with the same name
                                // produce a duplicate entry, which ZipOutputStream rejects with an
                                // exception that this catch skips.
                                Uri.parse(it).path?.let { path ->
                                    val file = File(path)
                                    if (file.exists()) addFileToZip(zipOut, file, "media/audio/${file.name}")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        note.images.forEach { path ->
                            try {
                                val file = File(path)
                                // The same duplicate-name rule applies: a second image named like
                                // an earlier one is skipped here.
                                if (file.exists()) addFileToZip(zipOut, file, "media/images/${file.name}")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } }
                showToast(getString(R.string.export_success) + ": " + zipFile.absolutePath)
                showProgress(false)
            } catch (e: CancellationException) {
                // The dialog was closed: there is no view or context left to report to.
                throw e
            } catch (e: Exception) {
                showToast(getString(R.string.export_error) + ": " + e.localizedMessage)
                showProgress(false)
            }
        }
    }

    private fun importNotesFromUri(uri: Uri) {
        lifecycleScope.launch {
            try {
                showProgress(true, getString(R.string.importing_notes))
                // The millisecond suffix gives each import its own scratch folder.
                val tempDir = File(requireContext().cacheDir, "temp_import_${System.currentTimeMillis()}")
                if (!tempDir.exists()) tempDir.mkdirs()
                
                val zipFile = File(tempDir, "import.zip")
                // If the resolver returns null, no zip is written, and the ZipFile constructor
                // below fails, which ends in the import error toast.
                requireContext().contentResolver.openInputStream(uri)?.use { input ->
                    withContext(Dispatchers.IO) { FileOutputStream(zipFile).use { output -> input.copyTo(output) } }
                }

                // Each import gets its own folder, so a later import cannot overwrite the media of
                // notes from an earlier one.
                val appMediaDir = File(requireContext().filesDir, "imported_media/${System.currentTimeMillis()}")
                if (!appMediaDir.exists()) appMediaDir.mkdirs()

                val importedNotes = mutableListOf<NoteItem>()
                val pathMapping = mutableMapOf<String, String>() // zip entry name -> extracted file path

                withContext(Dispatchers.IO) { ZipFile(zipFile).use { zip ->
                    // Read JSON
                    val jsonEntry = zip.getEntry("notes_meta.json")
                    // Without notes_meta.json no notes are inserted, but media is still extracted
                    // and the success toast still shows.
                    if (jsonEntry != null) {
                        val json = zip.getInputStream(jsonEntry).use { it.bufferedReader().readText() }
                        val type = object : TypeToken<List<NoteItem>>() {}.type
                        val parsed: List<NoteItem> = gson.fromJson(json, type)
                        importedNotes.addAll(parsed)
                    }

                    // Extract Media and build mapping
                    zip.entries().asSequence().forEach { entry ->
                        if (entry.name.startsWith("media/")) {
                            // Only the last path segment is kept, so every media entry lands flat
                            // in this import's folder. Equal names from audio and images overwrite
                            // each other, and the last one extracted wins.
                            val fileName = entry.name.substringAfterLast('/')
                            val targetFile = File(appMediaDir, fileName)
                            zip.getInputStream(entry).use { input ->
                                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                            }
                            // The mapping is keyed by the full entry name, for example
                            // "media/images/a.jpg", matching the names the export builds.
                            pathMapping[entry.name] = targetFile.absolutePath
                        }
                    }
                } }

                if (importedNotes.isNotEmpty()) {
                    val viewModel = (requireActivity() as MainActivity).noteViewModel
                    importedNotes.forEach { note ->
                        // Update paths in the note object before insertion
                        note.audioUri = note.audioUri?.let { path ->
                            val fileName = File(path).name
                            // The lookup rebuilds the export's entry name from the stored path's
                            // file name. When no entry matches, the original path is kept only if
                            // it does not resolve into the app's data directory; otherwise
                            // audioUri becomes null.
                            pathMapping["media/audio/$fileName"] ?: path.takeUnless { pointsIntoAppData(it) }
                        }
                        note.images = note.images.mapNotNull { path ->
                            val fileName = File(path).name
                            // Unmatched image paths inside app data map to null and are dropped by
                            // mapNotNull. A path elsewhere, such as one on shared storage, is kept
                            // as is.
                            pathMapping["media/images/$fileName"] ?: path.takeUnless { pointsIntoAppData(it) }
                        }
                        // Notes are inserted one at a time, so notes inserted before a later
                        // failure stay in place.
                        withContext(Dispatchers.IO) {
                            viewModel.insert(note)
                        }
                    }
                }

                showToast(getString(R.string.import_success))
                showProgress(false)
                // Only reached when nothing threw; the error path leaves the scratch folder
                // behind.
                tempDir.deleteRecursively()
            } catch (e: CancellationException) {
                // The dialog was closed: there is no view or context left to report to.
                throw e
            } catch (e: Exception) {
                showToast(getString(R.string.import_error) + ": " + e.localizedMessage)
                showProgress(false)
            }
        }
    }

    /**
     * The check tests the raw string and, for scheme-less or file URIs, also the decoded path.
     * Canonical paths collapse ".." segments and resolve links before comparing. Matching requires
     * equality or the dataDir-plus-separator prefix, so a sibling such as dataDir + "x" does not
     * count. Any exception yields true, so an unresolvable value is treated as app data.
     */
    private fun pointsIntoAppData(value: String): Boolean = runCatching {
        val dataDir = File(requireContext().applicationInfo.dataDir).canonicalFile.path
        val uri = Uri.parse(value)
        val candidates = mutableListOf(value)
        if (uri.scheme == null || uri.scheme == "file") uri.path?.let { candidates.add(it) }
        candidates.any { candidate ->
            val target = File(candidate).canonicalFile.path
            target == dataDir || target.startsWith(dataDir + File.separator)
        }
    }.getOrDefault(true)

    /**
     * Copies the file in 1 KB chunks. read returns -1 at end of stream, which stops the loop, and
     * the entry is closed before the input stream.
     */
    private fun addFileToZip(zipOut: ZipOutputStream, file: File, entryPath: String) {
        FileInputStream(file).use { fi ->
            zipOut.putNextEntry(ZipEntry(entryPath))
            val buffer = ByteArray(1024)
            var length: Int
            while (fi.read(buffer).also { length = it } >= 0) {
                zipOut.write(buffer, 0, length)
            }
            zipOut.closeEntry()
        }
    }

    private fun updatePinCodeVisibility(visible: Boolean) {
        binding.pinCodeContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun enablePinCode() {
        val pin = binding.etPinCode.text?.toString() ?: ""
        // Accepts any text of exactly four characters. On failure nothing is stored, and the
        // switch is turned back off.
        if (pin.length != 4) {
            showToast(getString(R.string.pin_must_be_4_digits))
            binding.switchPinCode.isChecked = false
            return
        }
        // The core-ktx edit block applies asynchronously by default.
        sharedPreferences.edit { putString("PIN_CODE", pin) }
        showToast(getString(R.string.pin_code_saved))
    }

    private fun disablePinCode() {
        sharedPreferences.edit { remove("PIN_CODE") }
        // The typed PIN is cleared, so re-enabling requires entering it again.
        binding.etPinCode.text?.clear()
        showToast(getString(R.string.pin_code_disabled))
    }

    private fun showProgress(show: Boolean, message: String = "") {
        // When hiding, the previous status text is left in place.
        binding.progressContainer.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.tvProgressStatus.text = message
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy, because the dialog instance can outlive its views.
        _binding = null
    }

    companion object {
        /**
         * Creates the dialog with no arguments, so it needs no saved state to rebuild.
         */
        fun newInstance() = SettingsDialogFragment()
    }
}

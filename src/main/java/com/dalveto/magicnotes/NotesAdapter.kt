/*
 * Shows a list of notes as RecyclerView rows, where a tap on a text row goes to a callback and a
 * voice row gets its own play/pause button and seek bar. All rows share one MediaPlayer, one
 * playing position and one main-thread Handler, so at most one note plays at a time. Tapping play
 * stops any current player and prepares a new one asynchronously. Once prepared, it starts, marks
 * its row as playing and begins a 100 ms poll that rebinds that row to move the seek bar. Stopping
 * releases the player, clears the position, refreshes the old row and cancels the poll, and
 * detaching the adapter does the same.
 */
package com.dalveto.magicnotes

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit

class NotesAdapter(
    private val context: Context,
    private val notes: List<NoteItem>,
    private val onItemClick: (NoteItem) -> Unit
) : RecyclerView.Adapter<NotesAdapter.ViewHolder>() {

    /**
     * Null whenever nothing is playing or after stopAudioPlayback.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * -1 means no row is playing. It is set only once the player is prepared, so it stays -1 while
     * preparation is pending.
     */
    private var currentlyPlayingPosition: Int = -1
    /**
     * Runs on the main looper so seek bar refreshes happen on the UI thread. stopAudioPlayback
     * removes every callback posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.note_title)
        private val contentView: TextView = itemView.findViewById(R.id.note_content)
        private val dateView: TextView = itemView.findViewById(R.id.note_date)
        private val voiceIcon: ImageView = itemView.findViewById(R.id.voice_icon)
        private val playButton: ImageView = itemView.findViewById(R.id.play_button)
        private val seekBar: SeekBar = itemView.findViewById(R.id.seekBar)
        private val durationView: TextView = itemView.findViewById(R.id.duration)
        private val audioControls: View = itemView.findViewById(R.id.audio_controls)

        // Holders are recycled, so every visibility, text and listener is set on each bind rather
        // than only for voice rows. Listeners capture this bind's position and compare it with the
        // adapter's shared playing position.
        fun bind(note: NoteItem, position: Int) {
            titleView.text = note.title
            dateView.text = note.date

            if (note.type == NoteItem.TYPE_VOICE) {
                contentView.text = context.getString(R.string.voice_note)
                voiceIcon.visibility = View.VISIBLE
                playButton.visibility = View.VISIBLE
                audioControls.visibility = View.VISIBLE

                playButton.setOnClickListener {
                    toggleAudioPlayback(note, position)
                }

                // Because the icon is chosen from shared state, calling notifyItemChanged after
                // that state changes is what flips it between play and pause.
                playButton.setImageResource(
                    if (position == currentlyPlayingPosition) R.drawable.ic_pause
                    else R.drawable.ic_play
                )

                // Only the playing row reads the live player. Other rows reset to zero, since a
                // recycled holder may still show progress from an earlier note.
                if (position == currentlyPlayingPosition) {
                    mediaPlayer?.let { mp ->
                        seekBar.max = mp.duration
                        seekBar.progress = mp.currentPosition
                        durationView.text = formatDuration(mp.currentPosition)
                    }
                } else {
                    seekBar.progress = 0
                    durationView.text = "00:00"
                }

                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Only drags by the user on the playing row seek. Progress set from bind
                        // does not trigger seekTo.
                        if (fromUser && position == currentlyPlayingPosition) {
                            mediaPlayer?.seekTo(progress)
                            durationView.text = formatDuration(progress)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })
            } else {
                contentView.text = note.previewContent
                voiceIcon.visibility = View.GONE
                playButton.visibility = View.GONE
                audioControls.visibility = View.GONE
            }

            // Taps on a voice row's body do nothing, and only its play button acts.
            itemView.setOnClickListener {
                if (note.type != NoteItem.TYPE_VOICE) {
                    onItemClick(note)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_note, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(notes[position], position)
    }

    override fun getItemCount(): Int = notes.size

    /**
     * A tap on the playing row only stops it, while a tap on any other row stops the current one
     * first. A voice note with no audioUri just stops playback. If setDataSource or prepareAsync
     * throws, the trace is printed and state is reset through stopAudioPlayback.
     */
    private fun toggleAudioPlayback(note: NoteItem, position: Int) {
        if (position == currentlyPlayingPosition) {
            stopAudioPlayback()
        } else {
            stopAudioPlayback()
            note.audioUri?.let { uriString ->
                try {
                    mediaPlayer = MediaPlayer().apply {
                        setDataSource(context, Uri.parse(uriString))
                        prepareAsync()
                        setOnPreparedListener { mp ->
                            mp.start()
                            currentlyPlayingPosition = position
                            notifyItemChanged(position)
                            startSeekBarUpdate(position)
                        }
                        // Releases the finished player and rebinds its row so the play icon
                        // returns.
                        setOnCompletionListener {
                            stopAudioPlayback()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    stopAudioPlayback()
                }
            }
        }
    }

    /**
     * The position is cleared before notifyItemChanged so the rebind sees no playing row and shows
     * the play icon. With nothing playing, only the handler is cleared.
     */
    private fun stopAudioPlayback() {
        mediaPlayer?.release()
        mediaPlayer = null
        val prevPosition = currentlyPlayingPosition
        currentlyPlayingPosition = -1
        if (prevPosition != -1) {
            notifyItemChanged(prevPosition)
        }
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Rebinds the row every 100 ms while the player reports it is playing. Once the player is
     * paused, finished or null, the runnable stops rescheduling itself.
     */
    private fun startSeekBarUpdate(position: Int) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                mediaPlayer?.let { mp ->
                    if (mp.isPlaying) {
                        notifyItemChanged(position)
                        handler.postDelayed(this, 100)
                    }
                }
            }
        }, 100)
    }

    /**
     * Minutes are not wrapped at 60. For example, 125000 ms gives 2 minutes and 125 % 60 = 5
     * seconds, so "02:05", and 3600000 ms gives "60:00".
     */
    private fun formatDuration(milliseconds: Int): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds.toLong())
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds.toLong()) % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Releases the shared player when the adapter leaves its RecyclerView, so audio does not keep
     * playing without a visible list.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        stopAudioPlayback()
    }
}

/*
 * Shows each sound as a card with its title, duration and image, and lets the user preview the
 * sound's audio source from the row's button. A single MediaPlayer is shared across all rows
 * through currentMediaPlayer, mediaHolder and prepared. Tapping a row that does not own that
 * player goes through initMediaPlayer, which first stops and releases the old player via
 * stopMediaPlayer. Playback then starts asynchronously once preparation finishes. onPause tears
 * the player down and rebinds every row, and card taps are passed to onItemClick.
 */
package de.belsarex.sleepapp.ui.dream

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.Sound
import java.io.IOException

class DreamListAdapter(
    val context: Context,
    val data: List<Sound>,
    val onItemClick: (Sound) -> Unit
) :
    RecyclerView.Adapter<DreamListAdapter.ViewHolder>() {

    /**
     * The one player alive at a time; a row compares its own player against this to tell whether
     * it still owns playback.
     */
    private var currentMediaPlayer: MediaPlayer? = null
    /**
     * The row that started the current player, so stopMediaPlayer can turn its button back to the
     * play icon.
     */
    private var mediaHolder: ViewHolder? = null
    // Set once the current player is prepared; until then a tap on its row starts nothing.
    private var prepared = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_alert_dream, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.soundTitle.text = item.name

        // Rows without a source show no button icon and display the overlay instead.
        if (item.src != null) {
            holder.previewButton.setImageResource(android.R.drawable.ic_media_play)
            holder.overlay.visibility = View.GONE
        } else {
            holder.previewButton.setImageDrawable(null)
            holder.overlay.visibility = View.VISIBLE
        }

        Glide
            .with(context)
            .load(item.image)
            .into(holder.soundImage)

        // The player captured by this binding's click listener; it is null again after each
        // rebind, so the next tap creates a fresh player.
        var mediaPlayer: MediaPlayer? = null

        holder.soundLength.text = item.duration ?: ""
        holder.previewButton.setOnClickListener {
            // Re-create the player if this row has none or another row took over playback
            if (mediaPlayer == null || mediaPlayer != currentMediaPlayer) {
                App.log("init Media Player")
                mediaPlayer = initMediaPlayer(item, holder)
                mediaHolder = holder
            }

            // Example: the first tap creates a player and shows pause, and start waits for the
            // prepared listener. A second tap while playing pauses. A third tap finds the same
            // player not playing and resumes it, since prepared is now true.
            if (mediaPlayer?.isPlaying == true) {
                holder.previewButton.setImageResource(android.R.drawable.ic_media_play)
                mediaPlayer?.pause()
            } else {
                holder.previewButton.setImageResource(android.R.drawable.ic_media_pause)
                // Before preparation finishes, prepared is false and nothing starts here; the
                // prepared listener starts the player instead.
                if (prepared) mediaPlayer?.start()
            }
        }

        holder.card.setOnClickListener {
            onItemClick(item)
        }

    }

    private fun initMediaPlayer(item: Sound, holder: ViewHolder): MediaPlayer? {

        // Releasing the previous player first keeps at most one player alive across all rows.
        if (currentMediaPlayer != null) {
            stopMediaPlayer()
        }

        var mediaPlayer: MediaPlayer? = null

        // A null src returns a null player, which also clears currentMediaPlayer below.
        if (item.src != null) {
            val uri = Uri.parse(item.src)

            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                // Prepared off the main thread; the player starts once it is ready.
                setOnPreparedListener { prepared = true; it.start() }
                try {
                    setDataSource(App.appContext.applicationContext, uri)
                    prepareAsync()
                } catch (e: IOException) {
                    // A source that can't be opened plays nothing: the player is released and
                    // the caller receives null.
                    App.log(e.localizedMessage)
                    release()
                    return null
                }
            }
        }
        // Later taps compare against this value to know whether their row still owns playback.
        currentMediaPlayer = mediaPlayer

        return mediaPlayer
    }

    /**
     * Stops playback and rebinds every row, which resets each row's icon and drops the player
     * captured by its listener.
     */
    fun onPause() {
        stopMediaPlayer()
        notifyDataSetChanged()
    }

    private fun stopMediaPlayer() {
        mediaHolder?.previewButton?.setImageResource(android.R.drawable.ic_media_play)

        currentMediaPlayer?.stop()
        currentMediaPlayer?.release()
        currentMediaPlayer = null
        // Reset so that a new player's start waits for its own prepared callback.
        prepared = false
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val soundTitle: TextView = view.findViewById(R.id.soundTitle)
        val soundLength: TextView = view.findViewById(R.id.soundLength)
        val soundImage: ImageView = view.findViewById(R.id.soundImage)
        val previewButton: ImageButton = view.findViewById(R.id.previewButton)
        val overlay: TextView = view.findViewById(R.id.overlay)
        val card: CardView = view.findViewById(R.id.card_view)
    }
}

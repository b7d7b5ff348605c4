/*
 * Binds a list of sounds into rows and lets a row preview its sound, with the adapter holding only
 * one player at a time. Each bind gives the row's button its own captured player reference. A tap
 * either builds a fresh player through initMediaPlayer, which first stops and releases whichever
 * player the adapter holds, or pauses and resumes that row's own player. The adapter keeps the
 * live player, the row that owns it and whether it is prepared, and stopMediaPlayer resets all
 * three along with that row's icon and start overlay. Tapping the card hands the sound to the
 * caller's callback instead.
 */
package de.belsarex.sleepapp.ui.finish

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.Sound

/**
 * The sound list adapter.
 */
class SoundListAdapter(
    val context: Context,
    val data: List<Sound>,
    val onItemClick: (sound: Sound) -> Unit
) : RecyclerView.Adapter<SoundListAdapter.ViewHolder>() {

    /**
     * The player the adapter currently owns; each new preview stops and releases it first, and
     * onPause clears it.
     */
    private var currentMediaPlayer: MediaPlayer? = null
    /**
     * Row whose button icon and start overlay go back to the idle look when the current player is
     * stopped.
     */
    private var mediaHolder: ViewHolder? = null
    // Set once the current player is prepared; until then a tap on its row starts nothing.
    private var prepared = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_sound, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]

        holder.soundTitle.text = item.name
        holder.overlayStart.visibility = View.GONE
        // Rows without a source get no button icon and a visible overlay; views are recycled, so
        // both branches must set both values.
        if (item.src !== null) {
            holder.previewButton.setImageResource(android.R.drawable.ic_media_play)
            holder.overlay.visibility = View.GONE
        } else {
            holder.previewButton.setImageDrawable(null)
            holder.overlay.visibility = View.VISIBLE
        }
        holder.soundLength.text = (item.duration ?: "")
        if (item.src !== null) holder.previewButton.setImageResource(android.R.drawable.ic_media_play)

        // Captured by this row's click listener so the listener can tell whether the adapter's
        // current player still belongs to this row.
        var mediaPlayer: MediaPlayer? = null

        holder.previewButton.setOnClickListener {
            // Example: row A plays, then row B is tapped; A's captured player no longer equals
            // currentMediaPlayer, so tapping A again builds a new player rather than resuming the
            // released one.
            if (mediaPlayer === null || mediaPlayer != currentMediaPlayer) {
                mediaPlayer = initMediaPlayer(item, mediaPlayer, position)
                mediaHolder = holder
                holder.previewButton.setImageResource(android.R.drawable.ic_media_pause)
                holder.overlayStart.visibility = View.VISIBLE
            } else if (mediaPlayer!!.isPlaying) {
                holder.previewButton.setImageResource(android.R.drawable.ic_media_play)
                mediaPlayer!!.pause()
            } else {
                holder.previewButton.setImageResource(android.R.drawable.ic_media_pause)
                // A tap before preparation only flips the icon; the prepared listener starts
                // playback on its own.
                if (prepared) mediaPlayer!!.start()
            }
        }

        holder.card.setOnClickListener {
            onItemClick(item)
        }
    }

    /**
     * Initialize and start media player.
     *
     * @param sound the sound
     * @param mediaPlayer the existing mediaPlayer
     * @param position the position
     */
    private fun initMediaPlayer(
        sound: Sound,
        mediaPlayer: MediaPlayer?,
        position: Int
    ): MediaPlayer? {
        var mediaPlayerTmp: MediaPlayer? = mediaPlayer
        // Stop and release old media player.
        if (currentMediaPlayer != null) {
            // Stopping here returns the previous row to its idle look before the caller points
            // mediaHolder at the new row.
            stopMediaPlayer()
        }

        // Start selected media player.
        if (sound.src != null) {
            val myUri: Uri = Uri.parse(sound.src)

            mediaPlayerTmp = MediaPlayer()
            mediaPlayerTmp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            mediaPlayerTmp.setDataSource(App.appContext.applicationContext, myUri)
            // Preparation runs asynchronously, so playback begins in the prepared listener rather
            // than here.
            mediaPlayerTmp.prepareAsync()
        }

        // Sets the shared flag that the resume branch of the click listener checks before calling
        // start.
        mediaPlayerTmp?.setOnPreparedListener { mp -> prepared = true; mp.start() }
        currentMediaPlayer = mediaPlayerTmp

        return mediaPlayerTmp
    }

    /**
     * Pause adapter.
     */
    fun onPause() {
        stopMediaPlayer()
        // Rebinding every row restores play icons and gives each row a fresh null player
        // reference.
        notifyDataSetChanged()
    }

    /**
     * Stops the mediaPlayer.
     */
    private fun stopMediaPlayer() {
        // The prepared flag is cleared as well, so a resume tap on the next player waits until
        // that player is prepared.
        currentMediaPlayer?.stop()
        currentMediaPlayer?.release()
        currentMediaPlayer = null
        prepared = false
        mediaHolder?.previewButton?.setImageResource(android.R.drawable.ic_media_play)
        mediaHolder?.overlayStart?.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The viewholder class for caching.
     *
     * @param view the item view
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val soundTitle: TextView = view.findViewById(R.id.soundTitle)
        val soundLength: TextView = view.findViewById(R.id.soundLength)
        val previewButton: ImageButton = view.findViewById(R.id.previewButton)
        val overlay: TextView = view.findViewById(R.id.overlay)
        val overlayStart: TextView = view.findViewById(R.id.overlayStart)
        val card: CardView = view.findViewById(R.id.card_view)
    }
}

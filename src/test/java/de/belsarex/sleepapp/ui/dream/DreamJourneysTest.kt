/*
 * Covers the dream-journey list. signedIn() stores the menu and the sounds, and then
 * ChooseDreamActivity lists every sound that is not music. Tapping a card opens that sound's promo
 * page, toasts when there is no info, or opens the finish-sound choice with the dream while its
 * file downloads. When the device is offline and the file is not downloaded, a snackbar shows
 * instead. Preview buttons play one sound at a time through the adapter's private
 * currentMediaPlayer, which the test reads by reflection, and pausing the screen releases it.
 */
package de.belsarex.sleepapp.ui.dream

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.WebActivity
import de.belsarex.sleepapp.ui.finish.ChooseFinishSoundActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

class DreamJourneysTest : AppTest() {

    /**
     * Only built here, because setup must run after signedIn has stored the sounds.
     */
    private val screen = Robolectric.buildActivity(ChooseDreamActivity::class.java)

    private fun dreams(): Pair<ChooseDreamActivity, RecyclerView> {
        signedIn()
        val activity = screen.setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.dreamList)
        // Waits for all four rows and for the last one to be laid out, since rows are bound after
        // the data arrives.
        waitUntil { list.adapter?.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null }
        return activity to list
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsTheSoundsThatAreNotMusicAndOpensBySound() {
        val (activity, list) = dreams()
        assertEquals("Am Meer", list.row(0).findViewById<TextView>(R.id.soundTitle).text)
        assertEquals("20:00", list.row(0).findViewById<TextView>(R.id.soundLength).text)
        assertEquals("Regen", list.row(3).findViewById<TextView>(R.id.soundTitle).text)

        list.row(1).findViewById<View>(R.id.card_view).performClick()
        val promo = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, promo.component?.className)
        // Row 1's card opens its promo link in the web screen instead of going on to the finish
        // sounds.
        assertEquals("https://server-n.example/pages/forest.html", promo.getStringExtra(WebActivity.INTENT_URL))

        list.row(2).findViewById<View>(R.id.card_view).performClick()
        // Row 2's card starts nothing, and its toast may show after the click returns.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Keine Infos hinterlegt", ShadowToast.getTextOfLatestToast())

        list.row(0).findViewById<View>(R.id.card_view).performClick()
        val finish = shadowOf(activity).nextStartedActivity
        assertEquals(ChooseFinishSoundActivity::class.java.name, finish.component?.className)
        assertEquals("D1", (finish.getSerializableExtra(ChooseFinishSoundActivity.INTENT_DREAM_SOUND) as Sound).sid)
        // The download lands in App.appPath under the last part of src, here sea.wav.
        waitUntil { File(App.appPath, "sea.wav").exists() }
    }

    @Test
    fun offlineAndNotDownloadedShowsTheSnackbar() {
        val (activity, list) = dreams()
        // The network goes off after the list is loaded, so only row 3's tap meets the offline
        // path.
        offline()
        list.row(3).findViewById<View>(R.id.card_view).performClick()
        waitUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun previewsPlayAndPauseOneAtATimeAndStopOnLeaving() {
        // Every preview reports sixty seconds, so none ends during the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val list = dreams().second
        val adapter = list.adapter as DreamListAdapter
        val current = DreamListAdapter::class.java.getDeclaredField("currentMediaPlayer").apply { isAccessible = true }
        // Idling the main looper after the click lets the player's preparation start playback
        // before checks run.
        val preview = { position: Int -> list.row(position).findViewById<View>(R.id.previewButton).performClick(); shadowOf(Looper.getMainLooper()).idle() }

        preview(0)
        val first = current.get(adapter) as MediaPlayer
        assertTrue(first.isPlaying)
        // A second tap on the playing row pauses that player.
        preview(0)
        assertFalse(first.isPlaying)
        preview(0)
        // Tapping another row releases the first player, which ends in state END, and keeps only
        // the new one.
        preview(3)
        val second = current.get(adapter) as MediaPlayer
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(second.isPlaying)

        val firstButton = list.row(0).findViewById<View>(R.id.previewButton)
        // Pausing the screen releases the running preview and clears the field.
        screen.pause()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).state)
        assertNull(current.get(adapter))

        // A sound that can't be reached plays nothing and keeps no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("https://server-n.example/files/sea.wav")), IOException("unreachable"))
        // The button was found before the pause, so this tap goes to row 0, whose source is the
        // sea.wav address that now throws.
        firstButton.performClick()
        assertNull(current.get(adapter))
    }
}

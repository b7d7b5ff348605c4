/*
 * Tests ChooseFinishSoundActivity. It receives the chosen dream and offers two categories, sounds
 * and relaxation music, and tapping a category's container fills soundList with that category. A
 * tap in the music list opens the player with both the dream and the MUSIC sound. Sound previews
 * play one at a time through the adapter's private currentMediaPlayer, which the test reads by
 * reflection.
 */
package de.belsarex.sleepapp.ui.finish

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.MediaPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class FinishSoundTest : AppTest() {

    private val dream = Sound().apply { sid = "D1"; src = "https://server-n.example/files/sea.wav" }

    /**
     * Signs in so the sounds are stored, then opens the screen with the dream and checks both
     * category titles. It taps the given container and waits until count rows exist and the first
     * one is laid out.
     */
    private fun category(container: Int, count: Int): Pair<ChooseFinishSoundActivity, RecyclerView> {
        signedIn()
        val activity = Robolectric.buildActivity(ChooseFinishSoundActivity::class.java,
            Intent(app, ChooseFinishSoundActivity::class.java).putExtra(ChooseFinishSoundActivity.INTENT_DREAM_SOUND, dream)).setup().get()
        assertEquals(activity.getString(R.string.sounds), activity.findViewById<TextView>(R.id.menuTitle).text)
        assertEquals(activity.getString(R.string.entspannungsmusik), activity.findViewById<TextView>(R.id.menuTitle2).text)
        activity.findViewById<View>(container).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.soundList)
        waitUntil { list.adapter?.itemCount == count && list.findViewHolderForAdapterPosition(0) != null }
        return activity to list
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun musicListsTheMusicAndATapOpensThePlayerWithBothSounds() {
        val (activity, list) = category(R.id.container2, 1)
        assertEquals("Klavier", list.row(0).findViewById<TextView>(R.id.soundTitle).text)
        // After music is picked, the sounds container is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container).visibility)

        list.row(0).findViewById<View>(R.id.card_view).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, player.component?.className)
        assertEquals("D1", (player.getSerializableExtra(ChooseFinishSoundActivity.INTENT_DREAM_SOUND) as Sound).sid)
        // The finish sound passed for music is the one whose sid is MUSIC.
        assertEquals("MUSIC", (player.getSerializableExtra(ChooseFinishSoundActivity.INTENT_FINISH_SOUND) as Sound).sid)
    }

    @Test
    fun soundsListsAllSoundsWithPreviewsOneAtATime() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val list = category(R.id.container, 5).second
        val current = SoundListAdapter::class.java.getDeclaredField("currentMediaPlayer").apply { isAccessible = true }
        val preview = { position: Int -> list.row(position).findViewById<View>(R.id.previewButton).performClick() }

        preview(0)
        // No explicit idle follows the click, so waitUntil runs the looper until the player plays.
        waitUntil { (current.get(list.adapter) as MediaPlayer).isPlaying }
        val first = current.get(list.adapter) as MediaPlayer
        preview(0)
        assertFalse(first.isPlaying)
        preview(3)
        waitUntil { (current.get(list.adapter) as MediaPlayer).isPlaying }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        // The start overlay follows the playing preview: it is hidden on row 0 and shown on row 3.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.overlayStart).visibility)
        assertTrue(list.row(3).findViewById<View>(R.id.overlayStart).isShown)
    }
}

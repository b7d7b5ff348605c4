/*
 * Drives the sleep player. MediaPlayerActivity gets a dream sound and a finish sound as extras and
 * starts MediaPlayerService. Robolectric only records that start, so start() builds the service
 * from the recorded intent and runs its start command. The tests cover the dream leading into the
 * looping finish sound, the timer stopping the service and returning to the menu, play/pause, and
 * a second start replacing the running playback. Each test ends by destroying the service and
 * clearing its static parent link.
 */
package de.belsarex.sleepapp.ui

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.NumberPicker
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.MediaPlayerService
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.main.MainActivity
import de.belsarex.sleepapp.utils.DownloadHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class SleepPlayerTest : AppTest() {

    private val dream = Sound().apply { sid = "D1"; src = "https://server-n.example/files/sea.wav" }
    private val finish = Sound().apply { sid = "S1"; src = "https://server-n.example/files/rain.wav" }
    private val screen = Robolectric.buildActivity(MediaPlayerActivity::class.java, Intent(app, MediaPlayerActivity::class.java)
        .putExtra("INTENT_DREAM_SOUND", dream).putExtra("INTENT_FINISH_SOUND", finish))
    private lateinit var service: ServiceController<MediaPlayerService>

    /** Opens the player; Robolectric only records the service's start, which is handed on here. */
    private fun start(): MediaPlayerService {
        awaitBackend()
        // Every data source reports one second of length with no preparation delay, so the dream
        // ends soon after it starts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        screen.setup()
        // Flags 0 and start id 1; the restart test later sends start id 2.
        service = Robolectric.buildService(MediaPlayerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Runs the work the service posted, so playback has begun before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        return service.get()
    }

    @After
    fun stopPlayer() {
        service.destroy()
        // parent is static, so without this it would still point at this test's activity in the
        // next test.
        MediaPlayerService.parent = null
    }

    @Test
    fun playsTheDreamThenLoopsTheFinishSoundUntilTheTimerCloses() {
        val player = start()
        val activity = screen.get()
        assertNotNull(shadowOf(player).lastForegroundNotification)
        assertTrue(player.mediaPlayer!!.isPlaying)

        val picker = activity.findViewById<NumberPicker>(R.id.delayPicker)
        assertEquals("15 min", picker.displayedValues[picker.value])
        // Moving the picker from index 2 to index 5 sets 30 minutes, held as 30 × 60 000 = 1 800
        // 000 ms in finishDate.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 2, 5)
        waitUntil { player.finishDate == 30 * 60_000L }

        // Two seconds of main-looper time outlast the one-second dream, whose end starts the
        // finish sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { player.finishPlayer?.isPlaying == true && ShadowToast.getLatestToast() != null }
        assertTrue(player.finishPlayer!!.isLooping)
        assertEquals(activity.getString(R.string.timer_toast, 30), ShadowToast.getTextOfLatestToast())
        // The finish sound is saved in App.appPath under the last part of its src, here rain.wav.
        waitUntil { DownloadHelper.isFileDownloaded("rain.wav") }

        // A short timer makes the service stop itself, which sends the screen back to the menu and
        // finishes it.
        player.setSleepTimer(50)
        waitUntil { shadowOf(player).isStoppedBySelf }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playPauseTogglesThePlayerAndLeavingStopsTheService() {
        val player = start()
        val button = screen.get().findViewById<Button>(R.id.playPauseButton)

        button.performClick()
        assertFalse(player.mediaPlayer!!.isPlaying)
        assertEquals(screen.get().getString(R.string.start), button.text)
        button.performClick()
        assertTrue(player.mediaPlayer!!.isPlaying)
        assertEquals(screen.get().getString(R.string.pause), button.text)

        screen.pause().stop().destroy()
        // Leaving the screen makes the service stop itself.
        assertTrue(shadowOf(player).isStoppedBySelf)
    }

    @Test
    fun aSecondStartReleasesThePlaybackThatRuns() {
        val player = start()
        val first = player.mediaPlayer!!
        service.startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // State END means the first player was released, while a new player plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(player.mediaPlayer!!.isPlaying)
    }
}

/*
 * Runs the playback screen. It reads a dream sound and a finish sound from the launching intent,
 * starts MediaPlayerService with them, and then drives the running service through its static
 * instance. A number picker lets the user choose a sleep timer in five-minute steps. The
 * play/pause button toggles the service and resizes a circle view to match the new state.
 * onDestroy stops the service and clears its parent reference, so playback is tied to this
 * activity's lifetime.
 */
package de.belsarex.sleepapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.MediaPlayerService
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.databinding.ActivityMediaPlayerBinding
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.main.MainActivity
import de.belsarex.sleepapp.utils.toPx
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class MediaPlayerActivity : AppCompatActivity() {

    companion object {
        const val MINUTES_15 = 900000L
    }

    private lateinit var wifiManager: WifiManager
    private lateinit var wifiLock: WifiManager.WifiLock

    private val binding by lazy { ActivityMediaPlayerBinding.inflate(layoutInflater) }

    private lateinit var dreamSound: Sound
    private lateinit var finishSound: Sound

    /**
     * Upper end of the picker range: 60 / 5 gives twelve entries, 5 to 60 minutes.
     */
    val maxTimerMinutes = 60

    /**
     * Debounce timer for picker changes; it is replaced on every change, so only the latest
     * pending selection survives.
     */
    private var pickerTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        wifiManager = App.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sleep")

        // If either extra is missing or is not a Sound, onCreate returns here. The layout is
        // shown, but the picker, the service start and the button handler are never set up.
        dreamSound = intent.getSerializableExtra("INTENT_DREAM_SOUND") as? Sound ?: return
        finishSound = intent.getSerializableExtra("INTENT_FINISH_SOUND") as? Sound ?: return

        binding.infoLabel.text =
            "${getString(R.string.timer)}\n${getString(if (finishSound.type == "music") R.string.music else R.string.sounds)}"

        val timerData = ArrayList<String>()

        for (i in 1..(maxTimerMinutes / 5)) {
            timerData.add((i * 5).toString() + getString(R.string.min))
        }

        binding.delayPicker.minValue = 0
        binding.delayPicker.maxValue = timerData.size - 1
        binding.delayPicker.displayedValues = timerData.toTypedArray()
        // Index 2 selects the third entry, 15 minutes. No sleep timer is sent for this default,
        // because the listener is attached afterwards and only later changes trigger it.
        binding.delayPicker.value = 2

        binding.delayPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            if (oldVal != newVal) {
                // Cancelling the previous Timer and scheduling a fresh one after 2000 ms means
                // rapid scrolling sends only the value the picker comes to rest on.
                pickerTimer?.cancel()
                pickerTimer = Timer()
                pickerTimer?.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // Runs on the Timer's background thread. The index is converted to
                            // milliseconds: index 2 gives (2 + 1) * 5 = 15 minutes, and 15 * 60 *
                            // 1000 = 900000 ms.
                            MediaPlayerService.instance?.setSleepTimer((newVal + 1) * 5 * 1000L * 60L)
                        }
                    },
                    2000
                )
            }
        }

        MediaPlayerService.startMediaPlayer(this, dreamSound, finishSound)


        binding.playPauseButton.setOnClickListener {
            // A missing service instance yields false here, so the UI then switches to the playing
            // state.
            val isPaused = MediaPlayerService.instance?.toggleMediaPlayer() == true

            if (isPaused) {
                binding.playPauseButton.text = getString(R.string.start)
                animateCircles(true)
            } else {
                binding.playPauseButton.text = getString(R.string.pause)
                animateCircles(false)
            }
        }
    }

    /**
     * Grows or shrinks the circle view from its current height to 120 (paused) or 200 (playing),
     * both passed through toPx, over 500 ms, keeping width equal to height.
     */
    private fun animateCircles(paused: Boolean) {
        val va = ValueAnimator.ofInt(
            binding.playPauseCircles.height,
            if (paused) 120.toPx.toInt() else 200.toPx.toInt()
        )

        va.addUpdateListener {
            binding.playPauseCircles.layoutParams.height = it.animatedValue as Int
            binding.playPauseCircles.layoutParams.width = it.animatedValue as Int
            // Assigning the same params object back makes the view request a new layout, so the
            // size change appears on every animation frame.
            binding.playPauseCircles.layoutParams = binding.playPauseCircles.layoutParams
        }
        va.duration = 500
        va.start()
    }

    fun closePlayer() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes any activities stacked above an existing MainActivity instead of
        // adding another copy. finish then closes this screen, which runs onDestroy and stops
        // playback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Playback is stopped whenever this activity is destroyed; a pending sleep timer is
        // dropped and the service no longer holds this screen.
        MediaPlayerService.stopService()
        pickerTimer?.cancel()
        MediaPlayerService.parent = null

        super.onDestroy()
    }
}

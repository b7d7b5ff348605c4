/*
 * Runs a foreground service that plays a chosen dream sound, then loops a finish sound until a
 * timer shuts playback down. Each start intent carries both Sound objects, and onStartCommand
 * tears down any earlier playback before preparing the dream player and downloading the finish
 * sound if it is missing. When the dream completes, finishSessionStarted flips, the shutdown timer
 * is scheduled and the finish player starts looping. The companion keeps the running instance and
 * the launching activity, so the activity can call toggleMediaPlayer or setSleepTimer directly,
 * and the timer or an error can close that activity.
 */
package de.belsarex.sleepapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.MediaPlayerActivity
import de.belsarex.sleepapp.utils.DownloadHelper
import de.belsarex.sleepapp.utils.NotificationHelper
import java.util.Timer
import java.util.TimerTask

class MediaPlayerService : Service() {

    /**
     * Both are set from the intent extras on every start, so they must not be read before
     * onStartCommand has run.
     */
    private lateinit var finishSound: Sound
    private lateinit var dream: Sound
    var mediaPlayer: MediaPlayer? = null
    var finishPlayer: MediaPlayer? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var wifiManager: WifiManager? = null
    var finishTimer: Timer? = null
    /**
     * True once the dream has completed; it decides which player toggleMediaPlayer controls and
     * whether initFinishTimer schedules anything.
     */
    var finishSessionStarted = false
    /**
     * Milliseconds the finish sound plays before shutdown, 15 minutes unless the picker sets it.
     */
    var finishDate: Long = MediaPlayerActivity.MINUTES_15

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A start while the service runs replaces the playback: the earlier players, timer and
        // wifi lock are released and the new dream plays first.
        stopMediaPlayer()
        instance = this
        // These extras are the ones startMediaPlayer puts under the same keys.
        dream = intent?.getSerializableExtra("INTENT_DREAM") as Sound
        finishSound = intent.getSerializableExtra("INTENT_FINISH") as Sound

        val title = applicationContext.getString(R.string.push_title)
        val notification = NotificationHelper.getServiceNotification(this, title, "")
        // A service launched through startForegroundService must call startForeground soon after
        // starting, or Android stops it; 4242 is the notification id.
        startForeground(4242, notification.build())

        wifiManager = App.appContext.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sleep")

        initMediaPlayer()

        // The finish sound is fetched in the background while the dream plays, so initFinishPlayer
        // can use the local file if it is ready by then; the result is only logged.
        if (!DownloadHelper.isFileDownloaded(finishSound.fileName))
            DownloadHelper.downloadSound(App.appContext, finishSound.src!!, finishSound.fileName) { success, path ->
                App.log("Downloaded ${finishSound.name}, success = $success (Path: $path)")
            }

        return START_NOT_STICKY
    }

    /**
     * Stores the new duration, which is reused when the dream ends; the timer is rescheduled at
     * once only if the finish session is already running. For example, 30 minutes is 1,800,000 ms.
     */
    fun setSleepTimer(time: Long) {
        this.finishDate = time
        initFinishTimer()
    }

    /**
     * Returns true when it paused a player and false when it started one or no player exists. For
     * example, while the dream plays, a call pauses it and returns true.
     */
    fun toggleMediaPlayer():Boolean {
        var playerIsOn = false
        App.log("toogle media player")
        if (finishSessionStarted) {
            if (finishPlayer?.isPlaying == true) {
                finishPlayer?.pause()
                playerIsOn = true
            } else
                finishPlayer?.start()
        } else {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
                playerIsOn = true
            } else
                mediaPlayer?.start()
        }
        return playerIsOn
    }

    private fun initMediaPlayer() {
        // A downloaded local copy is preferred, and the src URL is streamed otherwise.
        val uri = if (DownloadHelper.isFileDownloaded(dream.fileName)) {
            App.log("Play downloaded file")
            Uri.parse(dream.filePath)
        } else
            Uri.parse(dream.src)

        mediaPlayer = MediaPlayer()
        mediaPlayer?.setAudioAttributes(AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build())
        mediaPlayer?.setWakeMode(App.appContext, PowerManager.PARTIAL_WAKE_LOCK)
        // prepareAsync returns at once and playback starts in the prepared listener; any setup
        // failure goes through errorStop, which closes the activity and stops the service.
        try {
            mediaPlayer?.setDataSource(App.appContext.applicationContext, uri)
            mediaPlayer?.prepareAsync()
        } catch (e: Exception) {
            App.log(e.localizedMessage)
            errorStop()
        }

        // The completion listener is attached only after preparation, so the dream's end hands
        // over to the finish session.
        mediaPlayer?.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.start()
            // When the dream ends, switch over to the looping finish sound
            this@MediaPlayerService.mediaPlayer!!.setOnCompletionListener {
                finishSessionStarted = true
                initFinishTimer()
                initFinishPlayer()
            }
        }

        // The partial wake lock keeps the CPU running with the screen off, and the wifi lock keeps
        // a streamed source loading.
        mediaPlayer?.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        wifiLock?.acquire()
    }

    private fun initFinishPlayer() {
        val uri = if (DownloadHelper.isFileDownloaded(finishSound.fileName)) {
            App.log("Play downloaded sound file")
            Uri.parse(finishSound.filePath)
        } else
            Uri.parse(finishSound.src)

        finishPlayer = MediaPlayer()
        finishPlayer?.setAudioAttributes(AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build())
        try {
            finishPlayer?.setDataSource(App.appContext.applicationContext, uri)
            finishPlayer?.setWakeMode(App.appContext, PowerManager.PARTIAL_WAKE_LOCK)
            // Looping keeps the finish sound repeating until the timer stops the service.
            finishPlayer?.isLooping = true
            finishPlayer?.prepareAsync()
        } catch (e: Exception) {
            App.log(e.localizedMessage)
            errorStop()
        }

        finishPlayer?.setOnPreparedListener {
            finishPlayer?.start()
        }
    }

    private fun initFinishTimer() {
        // Does nothing before the dream ends, so setSleepTimer only stores the value in that case.
        // Minutes for the toast use integer division: 900,000 ms gives 15, and 90,000 ms gives 1.
        if (!finishSessionStarted) return
        // Cancelling first leaves only one shutdown pending when the duration changes.
        finishTimer?.cancel()
        val value = finishDate
        val minutes = value / 60000
        val text = getString(R.string.timer_toast, minutes)
        App.toast(text)
        finishTimer = Timer()
        finishTimer?.schedule(object : TimerTask() {
            // Runs on the Timer's own thread; stopSelf leads to onDestroy, which releases the
            // players.
            override fun run() {
                parent?.closePlayer()
                stopSelf()
            }
        }, value)
    }

    private fun errorStop() {
        parent?.closePlayer()
        stopSelf()
    }

    /**
     * Every step checks for null, so this runs both before a new start and on destroy.
     */
    private fun stopMediaPlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null

        finishPlayer?.stop()
        finishPlayer?.release()
        finishPlayer = null
        finishSessionStarted = false

        finishTimer?.cancel()
        finishTimer = null

        wifiLock?.release()
        instance = null
    }

    override fun onDestroy() {
        App.log("Service on destroy")
        stopMediaPlayer()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        App.log("Service onBind")
        return null
    }

    companion object {

        /**
         * instance is set in onStartCommand and cleared in stopMediaPlayer.
         */
        var instance: MediaPlayerService? = null
        var parent: MediaPlayerActivity? = null

        fun startMediaPlayer(context: Context, dream: Sound, finish: Sound) {
            // parent stays null when another kind of context starts playback, so the timer and
            // errors then only stop the service.
            parent = if (context is MediaPlayerActivity) context else null
            val intent = Intent(context, MediaPlayerService::class.java)
            intent.putExtra("INTENT_DREAM", dream)
            intent.putExtra("INTENT_FINISH", finish)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService() {
            // stopSelf leads to onDestroy, which releases the players, timer and lock.
            instance?.stopSelf()
        }
    }
}

/*
 * Lets the user pick a finish sound to go with a dream sound passed in the intent. Two category
 * tiles, sounds and music, each load their list from the database and replace the tiles with it.
 * onCreate reads the dream sound and returns early without wiring the tiles if the sound is
 * absent. startList queries on the IO dispatcher and builds SoundListAdapter on the main thread.
 * soundClicked sends an inactive sound to a web page, and a playable one to MediaPlayerActivity
 * with both sounds. It shows a toast for anything else.
 */
package de.belsarex.sleepapp.ui.finish

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.databinding.ActivityChooseFinishSoundBinding
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.MediaPlayerActivity
import de.belsarex.sleepapp.ui.WebActivity
import de.belsarex.sleepapp.utils.DownloadHelper
import de.belsarex.sleepapp.utils.NetworkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode

class ChooseFinishSoundActivity : AppCompatActivity() {
    /**
     * Lazy without locking, which relies on every access happening on the main thread, as in
     * onCreate and the MainScope block in startList.
     */
    val binding: ActivityChooseFinishSoundBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityChooseFinishSoundBinding.inflate(
            layoutInflater
        )
    }
    /**
     * soundClicked reads this; it is always set before any list exists, because the tiles are
     * wired only after it is assigned.
     */
    private lateinit var dreamSound: Sound
    /**
     * Null until a category is chosen, hence the safe call in onPause.
     */
    var adapter: SoundListAdapter? = null

    companion object {
        /**
         * The category keys select both the icon in App.icons and the database query.
         */
        const val CAT_SOUNDS = "sound"
        const val CAT_MUSIC = "music"
        /**
         * Extra keys for the sounds passed to MediaPlayerActivity; INTENT_DREAM_SOUND is also read
         * from this activity's own intent.
         */
        const val INTENT_FINISH_SOUND = "INTENT_FINISH_SOUND"
        const val INTENT_DREAM_SOUND = "INTENT_DREAM_SOUND"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // A missing or non-Sound extra returns here, leaving the tiles without click listeners.
        dreamSound = intent.getSerializableExtra(INTENT_DREAM_SOUND) as? Sound ?: return

        initCategory()
    }

    override fun onPause() {
        super.onPause()
        adapter?.onPause()
    }

    private fun initCategory() {
        // App.icons may be null or lack a key; the tile image is then simply left unset.
        val icons = App.icons
        binding.menuTitle.text = getString(R.string.sounds)
        icons?.get(CAT_SOUNDS)?.let {
            Glide.with(this).load(it).into(binding.menuImage)
        }

        binding.container.setOnClickListener {
            startList(CAT_SOUNDS)
        }


        binding.menuTitle2.text = getString(R.string.entspannungsmusik)
        icons?.get(CAT_MUSIC)?.let {
            Glide.with(this).load(it).into(binding.menuImage2)
        }

        binding.container2.setOnClickListener {
            startList(CAT_MUSIC)
        }
    }

    private fun startList(cat: String) {
        // Load from the database off the main thread, then show the list on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // Any category other than CAT_SOUNDS loads music.
            val data = if (cat == CAT_SOUNDS) {
                AppDatabase.getInstance()?.soundDao()?.getSounds()
            } else {
                AppDatabase.getInstance()?.soundDao()?.getMusic()
            }

            MainScope().launch {
                binding.infoTextTop.text =
                    if (cat == CAT_SOUNDS) getString(R.string.sounds) else getString(R.string.music)
                // data!! throws if the database instance or its dao is null.
                adapter = SoundListAdapter(this@ChooseFinishSoundActivity, data!!, soundClicked)
                binding.soundList.layoutManager = LinearLayoutManager(this@ChooseFinishSoundActivity)
                binding.soundList.adapter = adapter

                // The tiles and info are hidden so the list takes their place.
                binding.container.visibility = View.GONE
                binding.container2.visibility = View.GONE
                binding.containerInfo.visibility = View.GONE
                binding.soundList.visibility = View.VISIBLE
            }
        }
    }

    val soundClicked: ((Sound) -> Unit) = { sound ->
        if (sound.inactive == true) {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("INTENT_URL", sound.promoLink)
            startActivity(intent)
        } else if (sound.src != null) {
            // Either a local copy or a network connection is enough to play; otherwise a
            // no-network notice is shown.
            if (DownloadHelper.isFileDownloaded(sound.fileName) || NetworkHelper.isNetworkAvailable()) {
                val intent = Intent(this, MediaPlayerActivity::class.java)
                intent.putExtra(INTENT_DREAM_SOUND, dreamSound)
                intent.putExtra(INTENT_FINISH_SOUND, sound)
                startActivity(intent)
            } else {
                NetworkHelper.noNetwork(binding.parentContainer, this)
            }
        } else {
            App.toast("Keine Infos hinterlegt")
        }
    }
}

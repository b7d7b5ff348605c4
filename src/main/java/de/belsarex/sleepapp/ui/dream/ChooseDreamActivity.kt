/*
 * Lists sounds read from the database and reacts to taps on them. onCreate queries the sound DAO
 * on an IO coroutine and hands the result to initList on the main thread, which builds the
 * adapter. soundClicked decides per sound whether to open its promo page, start a download and
 * move on to ChooseFinishSoundActivity, or report missing network or data.
 */
package de.belsarex.sleepapp.ui.dream

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.databinding.ActivityChooseDreamBinding
import de.belsarex.sleepapp.model.Sound
import de.belsarex.sleepapp.ui.WebActivity
import de.belsarex.sleepapp.ui.finish.ChooseFinishSoundActivity
import de.belsarex.sleepapp.utils.DownloadHelper
import de.belsarex.sleepapp.utils.NetworkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChooseDreamActivity : AppCompatActivity() {

    private val binding: ActivityChooseDreamBinding by lazy { ActivityChooseDreamBinding.inflate(layoutInflater) }

    /**
     * Null until initList runs, so onPause forwards nothing before the list is loaded.
     */
    var adapter: DreamListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        CoroutineScope(Dispatchers.IO).launch {
            // If the database, the DAO or the getTraumreisen result is null, the coroutine ends
            // and no list is shown.
            with (AppDatabase.getInstance() ?: return@launch)  {
                soundDao()?.let {
                    val traumreisen = it.getTraumreisen() ?: return@launch
                    CoroutineScope(Dispatchers.Main).launch { initList(traumreisen) }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        adapter?.onPause()
    }

    private val soundClicked: (Sound) -> Unit = { sound: Sound ->
        if (sound.inactive == true) {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra(WebActivity.INTENT_URL, sound.promoLink)
            })
        } else if (sound.src != null) {
            // The next screen opens at once, without waiting for the download. It proceeds when
            // the file is already stored or a network is available to fetch it.
            if(DownloadHelper.isFileDownloaded(sound.fileName) || NetworkHelper.isNetworkAvailable()) {
                downloadSoundFile(sound)
                startActivity(Intent(this, ChooseFinishSoundActivity::class.java).apply {
                    putExtra("INTENT_DREAM_SOUND", sound)
                })
            } else NetworkHelper.noNetwork(binding.container, this)
        } else App.toast("Keine Infos hinterlegt")
    }

    internal fun initList(list: List<Sound>) {
        adapter = DreamListAdapter(this, list, soundClicked)
        binding.dreamList.apply {
            layoutManager = LinearLayoutManager(this@ChooseDreamActivity)
            // The qualifier is needed because inside apply a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@ChooseDreamActivity.adapter
        }
    }

    private fun downloadSoundFile(sound: Sound) {
        if(!DownloadHelper.isFileDownloaded(sound.fileName)) {
            // The src!! relies on the only caller having checked src != null; the callback just
            // logs the outcome.
            DownloadHelper.downloadSound(App.appContext, sound.src!!, sound.fileName) { isSuccess, path ->
                App.log("Downloaded ${sound.name}, success = $isSuccess  (Path: $path)")
            }
        } else App.log("File already downloaded")
    }
}

/*
 * Shows the menu grid for a logged-in user and, unless App.promoShowed is already set, a delayed
 * promo page. On creation it sends users without App.user to CodeActivity and finishes. Otherwise
 * it wires a MenuAdapter to the view model's menu LiveData, so each emission repaints the grid,
 * and schedules the promo. Each resume asks the view model to refresh the menu from the network or
 * shows the no-network notice. Menu taps open an in-app screen or a WebActivity with the item's
 * href.
 */
package de.belsarex.sleepapp.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.databinding.ActivityMainBinding
import de.belsarex.sleepapp.model.MenuItem
import de.belsarex.sleepapp.ui.CodeActivity
import de.belsarex.sleepapp.ui.WebActivity
import de.belsarex.sleepapp.ui.dream.ChooseDreamActivity
import de.belsarex.sleepapp.utils.NetworkHelper
import java.util.Timer
import java.util.TimerTask

/**
 * Main Activity.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Inflated on first access in onCreate; NONE skips locking because it is read only on the main
     * thread.
     */
    val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityMainBinding.inflate(layoutInflater)
    }

    // View models.
    private lateinit var mainViewModel: MainViewModel

    // The pending promo, cancelled when this screen is destroyed.
    private var promoTimer: Timer? = null

    /**
     * Lifecycle method.
     *
     * @param savedInstanceState the instance state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Init viewModel.
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Redirect if User is not logged in.
        if (App.user == null) {
            startActivity(Intent(this, CodeActivity::class.java))
            // The login screen replaces this one, so no adapter, observer or promo is set up for a
            // missing user.
            this.finish()
        } else {
            // Starts empty; the observer fills it once the LiveData emits.
            val menuAdapter = MenuAdapter(this, listOf(), menuClicked)
            binding.gridview.adapter = menuAdapter

            // Menu Observer.
            mainViewModel.menu.observe(this) {
                menuAdapter.updateMenu(it)
            }

            promo()
        }
    }

    /**
     * Lifecycle method.
     *
     */
    override fun onResume() {
        super.onResume()

        if (NetworkHelper.isNetworkAvailable()) {
            // Runs on every resume, not just the first, so returning to this screen refreshes the
            // menu.
            mainViewModel.updateMenuData()
        } else {
            NetworkHelper.noNetwork(binding.container, this)
        }
    }

    /**
     * Items of any other type, or an app-view element other than TRAUMREISE, are ignored.
     */
    private val menuClicked: (menuItem: MenuItem) -> Unit = {
        if (it.type == "app-view") {
            when (it.element) {
                "TRAUMREISE" -> startActivity(Intent(this, ChooseDreamActivity::class.java))
            }
        } else if (it.type == "web-view") {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("INTENT_URL", it.href)
            startActivity(intent)
        }
    }

    /**
     * Trigger the promo if exists and not shown yet.
     *
     */
    private fun promo() {
        // Promo after 2.3 seconds.
        if (!App.promoShowed) {
            promoTimer = Timer()
            // Fires after 2300 ms on the timer's own thread, so the activity start is posted to
            // the UI thread.
            promoTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // promoShowed is set only when a non-blank URL exists, so a missing URL
                        // leaves the promo eligible the next time this screen is created.
                        if (App.promoUrl !== null && !App.promoUrl.isNullOrBlank()) {
                            val intent = Intent(this@MainActivity, WebActivity::class.java)
                            intent.putExtra("INTENT_URL", App.promoUrl!!)
                            startActivity(intent)
                            App.promoShowed = true
                        }
                    }
                }
            }, 2300)
        }
    }

    override fun onDestroy() {
        // Cancelling drops a promo that is still pending when the screen goes away, so no
        // WebActivity is started from a destroyed activity.
        promoTimer?.cancel()
        super.onDestroy()
    }
}

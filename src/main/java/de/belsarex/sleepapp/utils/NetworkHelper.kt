/*
 * Checks connectivity through the system ConnectivityManager and shows a Snackbar offering to open
 * Wi-Fi settings. isNetworkAvailable branches on API level: newer releases inspect the active
 * network's transports, older ones read NetworkInfo.
 */
package de.belsarex.sleepapp.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.view.View
import com.google.android.material.snackbar.Snackbar
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R

object NetworkHelper {

    fun isNetworkAvailable(): Boolean {
        // Uses App.appContext, so callers need no Context. A null manager counts as offline.
        val connectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, there must be an active network with capabilities, and it must
            // report Wi-Fi, cellular or Ethernet transport. Any other transport returns false.
            val network = connectivityManager?.activeNetwork ?: return false
            val networkCaps = connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> true
                networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Before API 23, a null anywhere in this chain yields false.
            connectivityManager?.activeNetworkInfo?.isConnected ?: false
        }
    }

    /**
     * view anchors the Snackbar, which shows for LENGTH_LONG. Its action button starts the Wi-Fi
     * settings screen through the given context.
     */
    fun noNetwork(view: View, context: Context) {
        Snackbar.make(view,
            context.getString(R.string.no_network),
            Snackbar.LENGTH_LONG
        ).setAction(context.getString(R.string.einstellungen)) {
            context.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS)
            )
        }.show()
    }
}

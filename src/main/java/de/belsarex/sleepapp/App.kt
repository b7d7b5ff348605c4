/*
 * An Application subclass whose companion holds process-wide helpers: the app instance and
 * context, settings stored in the default SharedPreferences, toasts, Custom Tabs links, and the
 * current user mirrored into AppDatabase. The instance is set when the object is constructed, so
 * the context and preference accessors fail with `!!` if used before the Application exists. At
 * startup a background coroutine loads the stored user, so user can still be null just after
 * launch.
 */
package de.belsarex.sleepapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class App : Application() {

    init {
        // Set in the constructor rather than onCreate, so companion accessors work as soon as the
        // object exists.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        val context = appContext
        // Forces light mode regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Restore the stored user from the database
        CoroutineScope(Dispatchers.IO).launch {
            val database = AppDatabase.getInstance(context)
            // This goes through the user setter, so the loaded user is written back to the
            // database. If nothing is loaded, deleteUser runs.
            App.user = database?.userDao()?.getUser()
        }
    }

    companion object {

        var instance: App? = null

        val appContext: Context
            get() = instance!!.applicationContext

        private val prefs: SharedPreferences
            get() = PreferenceManager.getDefaultSharedPreferences(instance)

        /**
         * Each access returns a fresh Editor, so every write must chain its put call and apply in
         * one expression.
         */
        private val prefEditor: SharedPreferences.Editor
            get() = PreferenceManager.getDefaultSharedPreferences(instance).edit()

        const val URL_NLC = "https://nlc21.com/"

        const val URL_TEST = "https://nlc21.de/"

        const val URL_CM = "https://contactmanager21.de/"

        fun log(message: String?, tag: String = "FATAL") {
            Log.d(tag, message ?: "null")
        }

        fun toast(message: String) {
            // Posting to the main dispatcher lets callers on background threads show a toast.
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
            }
        }

        fun openUrl(activity: Activity, url: String) {
            val builder = CustomTabsIntent.Builder()
            val colorInt =
                CustomTabColorSchemeParams.Builder()
                    .setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    .setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary)).build()
            // The same toolbar and navigation colors apply to both the dark and light schemes.
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorInt)
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorInt)
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }

        var icons: Map<String, String>
            get() {
                val iconJson = prefs.getString("SOUND_ICONS", null) ?: return emptyMap()

                // The anonymous TypeToken subclass keeps the generic Map type, so Gson can
                // deserialize it.
                val type = object: TypeToken<Map<String, String>>() {}.type
                return Gson().fromJson(iconJson, type)
            }
            set(icons) {
                prefEditor.putString("SOUND_ICONS", Gson().toJson(icons))
                    .apply()
            }

        var baseUrl: String
            get() = prefs.getString("BASE_URL", URL_NLC) ?: URL_NLC
            set(url) {
                prefEditor.putString("BASE_URL", url)
                    .apply()
            }

        val appPath: String
            get() {
                return appContext.cacheDir.absolutePath
            }

        // Setting the user also persists it (or deletes it when null)
        var user: User? = null
            set(value) {
                // The in-memory value changes at once, but each set launches its own IO coroutine.
                // Two quick sets may therefore reach the database in either order.
                field = value

                CoroutineScope(Dispatchers.IO).launch {
                    val database = AppDatabase.getInstance(appContext)

                    if (value != null) {
                        database?.userDao()?.setUser(value)
                    } else {
                        database?.userDao()?.deleteUser()
                    }
                }
            }

        var promoShowed: Boolean
            get() = prefs.getBoolean("PROMO_SHOWED", false)
            set(shown) { prefEditor.putBoolean("PROMO_SHOWED", shown).apply() }

        var promoUrl: String?
            get() = prefs.getString("PROMO_URL", null)
            set(url) { prefEditor.putString("PROMO_URL", url).apply() }
    }
}

package de.belsarex.sleepapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import de.belsarex.sleepapp.database.AppDatabase
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.ui.main.MainActivity
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Base of the app's tests. The app keeps its database and user in statics, which outlive one
 * test: they are dropped after each.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @After
    fun dropStatics() {
        AppDatabase.destroyInstance()
        App::class.java.getDeclaredField("user").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds: Retrofit calls back on OkHttp's thread here. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Clicks [button] and waits until a screen opens, whose intent it returns, or a toast shows. */
    fun Activity.clickAndAwait(button: Int): Intent? {
        findViewById<View>(button).performClick()
        var next: Intent? = null
        waitUntil { next = shadowOf(this).nextStartedActivity; next != null || ShadowToast.getLatestToast() != null }
        return next
    }

    /** Waits for the backend stand-in, which the build starts beside the tests. */
    fun awaitBackend() = waitUntil {
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess
    }

    /** The stored user, read off the main thread as Room requires. */
    fun storedUser() = AppDatabase.getInstance().let { db ->
        var user: User? = null
        Thread { user = db.userDao().getUser() }.apply { start() }.join()
        user
    }

    /**
     * App.onCreate reads the stored user on the IO dispatcher and sets it, maybe after a test has
     * started: signing in waits until that work has built the database and no thread runs the
     * app's user work any more.
     */
    fun signIn(user: User) {
        val database = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        waitUntil { database.get(null) != null && Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith("de.belsarex.sleepapp.App$") } } }
        App.user = user
    }

    /**
     * Signs in as the stand-in's member A1 and opens the menu, which fetches calldata and stores
     * the menu, the sounds and, last, the user with the applicant's names.
     */
    fun signedIn(): MainActivity {
        awaitBackend()
        App.baseUrl = "https://server-n.example/"
        signIn(User().apply { aid = "A1"; token = "T-anna" })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.binding.gridview.adapter.count == 2 && storedUser()?.firstname == "Anna" }
        return main
    }

    fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
}

/*
 * Robolectric tests of MainActivity's menu screen. Starting the screen for a signed-in user
 * fetches the menu, icons, promo page and applicant, which then appear in the grid adapter, App's
 * static fields and the stored user. Checks that depend on the fetch poll with waitUntil instead
 * of asserting at once.
 */
package de.belsarex.sleepapp.ui.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.MenuItem
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.ui.WebActivity
import de.belsarex.sleepapp.ui.dream.ChooseDreamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MenuTest : AppTest() {

    @Test
    fun resumeFetchesAndStoresTheMenuAndTakesOverTheApplicant() {
        val main = signedIn()

        val grid = main.binding.gridview
        // Items keep the backend's order, so position 0 is Traumreisen and position 1 is
        // Neuigkeiten, and the click test below relies on these positions.
        assertEquals(listOf("Traumreisen", "Neuigkeiten"), (0 until 2).map { (grid.adapter.getItem(it) as MenuItem).title })
        // Each cell shows its item's icon once Glide has loaded it.
        waitUntil { grid.childCount == 2 && (0 until 2).all { grid.getChildAt(it).findViewById<ImageView>(R.id.menuImage).drawable != null } }
        assertEquals("https://server-n.example/icons/music.png", App.icons["music"])
        assertEquals("https://server-n.example/pages/promo.html", App.promoUrl)
        // The stored user is updated separately from the grid, so it needs its own wait.
        waitUntil { storedUser()?.firstname == "Anna" }
        assertEquals("Adler", storedUser()!!.lastname)
    }

    @Test
    fun onlyTheApplicantsNonBlankFieldsAreTakenOver() {
        awaitBackend()
        App.baseUrl = "https://server-d.example/"
        // The stand-in's applicant A3 has no last name.
        signIn(User().apply { aid = "A3"; token = "T-carl"; lastname = "Alt"; firstname = "C." })
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The user signed in as Alt, C.; the fetched applicant has first name Carl and no last
        // name, so Carl replaces C., Alt stays, and mid and id come from the applicant.
        waitUntil { storedUser()?.firstname == "Carl" }
        assertEquals("Alt", storedUser()!!.lastname)
        assertEquals("M3", storedUser()!!.mid)
        assertEquals("0", storedUser()!!.id)
    }

    @Test
    fun offlineShowsTheSnackbarAndARefusedFetchToasts() {
        awaitBackend()
        App.baseUrl = "https://server-n.example/"
        // The token stale differs from the applicant's, so the calldata action answers 401 with
        // the message that the app then shows as a toast.
        signIn(User().apply { aid = "A1"; token = "stale" })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Anmeldung abgelaufen", ShadowToast.getTextOfLatestToast())

        offline()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Snackbar is found by the Material text view id, not by its wording.
        waitUntil { main.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
    }

    @Test
    fun itemsOpenTheDreamJourneysOrTheirPage() {
        val main = signedIn()
        val grid = main.binding.gridview

        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.container).performClick()
        // nextStartedActivity removes the intent it returns, so the read below sees only the start
        // from the second click.
        assertEquals(ChooseDreamActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        grid.adapter.getView(1, null, grid).findViewById<View>(R.id.container).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("https://server-n.example/pages/news.html", web.getStringExtra(WebActivity.INTENT_URL))
    }

    @Test
    fun promoOpensOnceAfterTheMenuOpens() {
        val main = signedIn()
        var promo: Intent? = null
        waitUntil { promo = shadowOf(main).nextStartedActivity; promo != null }
        assertEquals(WebActivity::class.java.name, promo!!.component?.className)
        assertEquals("https://server-n.example/pages/promo.html", promo!!.getStringExtra(WebActivity.INTENT_URL))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After a real-time wait, idling the main looper runs what was posted to it, so a second
        // promo start would be recorded before the null check.
        Thread.sleep(2600)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(again).nextStartedActivity)
    }
}

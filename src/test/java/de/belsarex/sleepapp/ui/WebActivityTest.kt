/*
 * Checks how WebActivity's client routes link clicks. Share links open a chooser with the decoded
 * text. Other hosts and certain file endings open outside the view as VIEW intents. appclose:1
 * ends the screen with RESULT_OK, and other pages of the same server load in place. click builds a
 * main-frame request, asserts that the client takes over loading, and returns whatever screen was
 * started. Back walks the page history first and closes the screen only when no page is left.
 */
package de.belsarex.sleepapp.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebActivityTest : AppTest() {

    private val web = Robolectric.buildActivity(WebActivity::class.java,
        Intent(app, WebActivity::class.java).putExtra(WebActivity.INTENT_URL, "https://server-n.example/pages/news.html")).setup().get()
    private val view = web.findViewById<WebView>(R.id.webView)

    private fun click(url: String): Intent? {
        // The request is built by hand because no real page is clicking here.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client returns true even for in-place pages, because it loads those itself, as
        // lastLoadedUrl shows below.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request))
        return shadowOf(web).nextStartedActivity
    }

    @Test
    fun linksShareOpenACustomTabCloseOrLoadInPlace() {
        val share = click("https://server-n.example/APP-SHARE/Gute%20Nacht")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The text after APP-SHARE/ is percent-decoded, so Gute%20Nacht becomes Gute Nacht.
        assertEquals("Gute Nacht", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // A percent sign that starts no escape can't be decoded: the share error shows.
        assertNull(click("https://server-n.example/APP-SHARE/100%"))
        // The share error may show after the click returns, so the toast is awaited.
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(web.getString(R.string.error_share), ShadowToast.getTextOfLatestToast())

        // A foreign host and a .pdf on the app's own server both leave the view.
        for (url in listOf("https://cdn.example/page", "https://server-n.example/files/plan.pdf")) {
            val tab = click(url)!!
            assertEquals(Intent.ACTION_VIEW, tab.action)
            assertEquals(url, tab.dataString)
        }

        assertNull(click("https://server-n.example/pages/other.html"))
        assertEquals("https://server-n.example/pages/other.html", shadowOf(view).lastLoadedUrl)

        assertNull(click("appclose:1"))
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        assertTrue(web.isFinishing)
    }

    @Test
    fun earlierRulesWinAndFileEndingsAreCaseSensitive() {
        // A share link wins over a file ending, a file ending over appclose:1.
        assertEquals(Intent.ACTION_CHOOSER, click("https://cdn.example/APP-SHARE/a.jpg")!!.action)
        // The .png ending wins over appclose:1 in the path, so the screen stays open.
        assertEquals(Intent.ACTION_VIEW, click("https://server-n.example/appclose:1/x.png")!!.action)
        assertFalse(web.isFinishing)
        // An upper-case .PDF matches no ending, so it loads in place and starts nothing.
        assertNull(click("https://server-n.example/files/plan.PDF"))
    }

    @Test
    fun backGoesBackInThePageHistory() {
        // Robolectric's web view keeps no history of its own.
        shadowOf(view).pushEntryToHistory("https://server-n.example/pages/news.html")
        shadowOf(view).pushEntryToHistory("https://server-n.example/pages/other.html")
        web.onBackPressed()
        // The first back goes back one page. With no earlier page left, the second back finishes
        // the screen.
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(web.isFinishing)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}

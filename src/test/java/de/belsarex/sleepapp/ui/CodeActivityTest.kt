/*
 * Exercises the access-code screen against the backend the build starts. A code's first letter
 * picks a server, and that server's answer decides what happens next: the user is stored and the
 * menu opens, registration opens with an unsaved user, a consent page comes first, or a toast
 * shows the refusal. Each test gets a fresh, resumed screen and first waits for the backend. send
 * types a code and clicks go, then returns the started intent, or null when only a toast showed.
 */
package de.belsarex.sleepapp.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.AppTest
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CodeActivityTest : AppTest() {

    /**
     * JUnit makes a new instance for each test method, so every test starts from its own screen.
     */
    private val code = Robolectric.buildActivity(CodeActivity::class.java).setup().get()

    @Before
    fun backend() = awaitBackend()

    private fun send(text: String): Intent? {
        code.findViewById<EditText>(R.id.codeEditText).setText(text)
        return code.clickAndAwait(R.id.goButton)
    }

    @Test
    fun memberCodeSavesTheUserAndOpensTheMenu() {
        val next = send("N10001")

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        // Finishing the screen and storing the user happen after the start, on other threads, so
        // both are awaited rather than asserted at once.
        waitUntil { code.isFinishing }
        waitUntil { storedUser() != null }
        assertEquals("T-anna", storedUser()!!.token)
        assertEquals("A1", storedUser()!!.aid)
        assertEquals("https://server-n.example/", App.baseUrl)
    }

    @Test
    fun newUserCodeOpensRegistrationWithTheUnsavedUser() {
        val next = send("C20002")

        assertEquals(RegisterActivity::class.java.name, next?.component?.className)
        val user = next!!.getSerializableExtra(CodeActivity.INTENT_USER) as User
        assertEquals("M2", user.mid)
        assertEquals("R2", user.refaid)
        assertEquals("C20002", user.accesscode)
        // A new user travels only in the intent extra, and nothing reaches the database until
        // registration succeeds.
        assertNull(storedUser())
    }

    @Test
    fun otherFirstLetterToastsAndSendsNothing() {
        assertNull(send("X10001"))
        assertEquals(code.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast())
        // Lowercase letters are not taken either.
        assertNull(send("n10001"))
        // Neither rejected code changed the shared base URL, which is still App.URL_NLC.
        assertEquals(App.URL_NLC, App.baseUrl)
    }

    @Test
    fun refusedCodeToastsTheServersMessage() {
        assertNull(send("D99999"))
        // The toast text comes from the server's answer to D99999, not from a string resource.
        assertEquals("Dieser Code ist nicht gültig", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buttonEnablesFromSixCharacters() {
        val field = code.findViewById<EditText>(R.id.codeEditText)
        val button = code.findViewById<Button>(R.id.goButton)
        // With the field empty the button is off. Five characters keep it off, and the sixth
        // enables it.
        assertFalse(button.isEnabled)
        field.setText("N1234")
        assertFalse(button.isEnabled)
        field.setText("N12345")
        assertTrue(button.isEnabled)
    }

    @Test
    fun offlineShowsTheSnackbar() {
        offline()
        code.findViewById<EditText>(R.id.codeEditText).setText("N10001")
        code.findViewById<Button>(R.id.goButton).performClick()
        // The snackbar's text view exists only while a snackbar shows, so its appearance marks the
        // offline path.
        waitUntil { code.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertNull(shadowOf(code).nextStartedActivity)
    }

    @Test
    fun consentComesFirstAndOnlyItsOkGoesOn() {
        val web = send("D30003")!!
        // This waits until the screen has kept the fetched user, which the consent result then
        // stores.
        waitUntil { code.user != null }
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals("https://server-d.example/dsgvo.html", web.getStringExtra(WebActivity.INTENT_URL))

        // Cancelling the consent page starts nothing and leaves the code screen open.
        shadowOf(code).receiveResult(web, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(code).nextStartedActivity)
        assertFalse(code.isFinishing)

        // Only RESULT_OK stores the kept user and opens the menu.
        shadowOf(code).receiveResult(web, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, shadowOf(code).nextStartedActivity.component?.className)
        waitUntil { storedUser() != null }
        assertEquals("A3", storedUser()!!.aid)
    }
}

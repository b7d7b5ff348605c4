/*
 * Walks the two registration screens. RegisterActivity takes a last name, a first name and an
 * email, then forwards the user to PhoneActivity. PhoneActivity adds an area code and a number and
 * registers with the backend. A successful answer stores the user with a token and an aid and
 * opens the menu; a refused one toasts the server's message and stores nothing. The remaining
 * tests check when each go button enables, and that a French locale prefills the area code.
 */
package de.belsarex.sleepapp.ui

import android.app.Activity
import android.content.Intent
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
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class RegistrationTest : AppTest() {

    /**
     * Builds the unsaved user that CodeActivity passes on for a C code. An empty mid makes the
     * server refuse the registration.
     */
    private fun newUser(mid: String) = User().apply { this.mid = mid; refaid = "R2"; accesscode = "C20002" }

    private fun registerScreen(user: User) = Robolectric.buildActivity(RegisterActivity::class.java,
        Intent(app, RegisterActivity::class.java).putExtra(CodeActivity.INTENT_USER, user)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The first step makes no network call, so its intent is read at once and fed to a real
     * PhoneActivity.
     */
    private fun phoneScreen(user: User): PhoneActivity {
        val register = registerScreen(user)
        register.type(R.id.nameEditText, "Berg")
        register.type(R.id.vornameEditText, "Bea")
        register.type(R.id.emailEditText, "bea@example.org")
        register.findViewById<Button>(R.id.goButton).performClick()
        val next = shadowOf(register).nextStartedActivity
        assertEquals(PhoneActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(PhoneActivity::class.java, next).setup().get()
    }

    private fun register(phone: PhoneActivity): Intent? {
        phone.type(R.id.areaCodeEditText, "+49")
        phone.type(R.id.numberEditText, "1701234")
        // Returns the menu intent on success, or null when only a toast showed.
        return phone.clickAndAwait(R.id.goButton)
    }

    @Test
    fun registrationSavesTheUserAndOpensTheMenu() {
        awaitBackend()
        // No code was entered here, so the server that C codes select is set directly.
        App.baseUrl = "https://server-c.example/"
        val next = register(phoneScreen(newUser("M2")))

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        waitUntil { storedUser() != null }
        val user = storedUser()!!
        assertEquals("Bea", user.firstname)
        assertEquals("Berg", user.lastname)
        // The area code and number are joined without a separator: +49 and 1701234 become
        // +491701234.
        assertEquals("+491701234", user.phone)
        // The token and aid come from the server's answer, not from the input.
        assertTrue(user.token.isNotEmpty())
        assertTrue(user.aid.startsWith("A"))
    }

    @Test
    fun refusedRegistrationToasts() {
        awaitBackend()
        App.baseUrl = "https://server-c.example/"
        assertNull(register(phoneScreen(newUser(""))))
        // The toast names the field the server found missing.
        assertEquals("Feld fehlt: mid", ShadowToast.getTextOfLatestToast())
        assertNull(storedUser())
    }

    @Test
    fun namesAndAnEmailEnableTheButton() {
        val register = registerScreen(newUser("M2"))
        val button = register.findViewById<Button>(R.id.goButton)
        register.type(R.id.nameEditText, "Berg")
        register.type(R.id.vornameEditText, "Bea")
        // An address without @ keeps the button off, even though both names are filled.
        register.type(R.id.emailEditText, "bea-example.org")
        assertFalse(button.isEnabled)
        register.type(R.id.emailEditText, "bea@example.org")
        assertTrue(button.isEnabled)
        // Clearing any one of the fields turns the button off again.
        register.type(R.id.vornameEditText, "")
        assertFalse(button.isEnabled)
    }

    @Test
    fun numberNeedsMoreThanFiveCharactersAndAnAreaCode() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        val button = phone.findViewById<Button>(R.id.goButton)
        // A six-digit number with no area code stays disabled. With +49 it enables, and cutting
        // the number to five digits disables it again.
        phone.type(R.id.numberEditText, "123456")
        assertFalse(button.isEnabled)
        phone.type(R.id.areaCodeEditText, "+49")
        assertTrue(button.isEnabled)
        phone.type(R.id.numberEditText, "12345")
        assertFalse(button.isEnabled)
    }

    /**
     * The fr qualifier runs this test in a French locale, for which PhoneActivity fills in +33.
     */
    @Test
    @Config(qualifiers = "fr")
    fun frenchPrefillsTheAreaCode() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        assertEquals("+33", phone.findViewById<EditText>(R.id.areaCodeEditText).text.toString())
    }
}

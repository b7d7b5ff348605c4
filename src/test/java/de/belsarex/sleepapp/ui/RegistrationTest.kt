package de.belsarex.sleepapp.ui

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

    private fun newUser(mid: String) = User().apply { this.mid = mid; refaid = "R2"; accesscode = "C20002" }

    private fun phoneScreen(user: User): PhoneActivity {
        val register = Robolectric.buildActivity(RegisterActivity::class.java,
            Intent(app, RegisterActivity::class.java).putExtra(CodeActivity.INTENT_USER, user)).setup().get()
        register.findViewById<EditText>(R.id.nameEditText).setText("Berg")
        register.findViewById<EditText>(R.id.vornameEditText).setText("Bea")
        register.findViewById<EditText>(R.id.emailEditText).setText("bea@example.org")
        register.findViewById<Button>(R.id.goButton).performClick()
        val next = shadowOf(register).nextStartedActivity
        assertEquals(PhoneActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(PhoneActivity::class.java, next).setup().get()
    }

    private fun register(phone: PhoneActivity): Intent? {
        phone.findViewById<EditText>(R.id.areaCodeEditText).setText("+49")
        phone.findViewById<EditText>(R.id.numberEditText).setText("1701234")
        phone.findViewById<Button>(R.id.goButton).performClick()
        var next: Intent? = null
        waitUntil { next = shadowOf(phone).nextStartedActivity; next != null || ShadowToast.getLatestToast() != null }
        return next
    }

    @Test
    fun registrationSavesTheUserAndOpensTheMenu() {
        awaitBackend()
        App.baseUrl = "https://server-c.example/"
        val next = register(phoneScreen(newUser("M2")))

        assertEquals(MainActivity::class.java.name, next?.component?.className)
        waitUntil { storedUser() != null }
        val user = storedUser()!!
        assertEquals("Bea", user.firstname)
        assertEquals("Berg", user.lastname)
        assertEquals("+491701234", user.phone)
        assertTrue(user.token.isNotEmpty())
        assertTrue(user.aid.startsWith("A"))
    }

    @Test
    fun refusedRegistrationToasts() {
        awaitBackend()
        App.baseUrl = "https://server-c.example/"
        assertNull(register(phoneScreen(newUser(""))))
        assertEquals("Feld fehlt: mid", ShadowToast.getTextOfLatestToast())
        assertNull(storedUser())
    }

    @Test
    fun namesAndAnEmailEnableTheButton() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java,
            Intent(app, RegisterActivity::class.java).putExtra(CodeActivity.INTENT_USER, newUser("M2"))).setup().get()
        val button = register.findViewById<Button>(R.id.goButton)
        register.findViewById<EditText>(R.id.nameEditText).setText("Berg")
        register.findViewById<EditText>(R.id.vornameEditText).setText("Bea")
        register.findViewById<EditText>(R.id.emailEditText).setText("bea-example.org")
        assertFalse(button.isEnabled)
        register.findViewById<EditText>(R.id.emailEditText).setText("bea@example.org")
        assertTrue(button.isEnabled)
        register.findViewById<EditText>(R.id.vornameEditText).setText("")
        assertFalse(button.isEnabled)
    }

    @Test
    fun numberNeedsMoreThanFiveCharactersAndAnAreaCode() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        val button = phone.findViewById<Button>(R.id.goButton)
        phone.findViewById<EditText>(R.id.numberEditText).setText("123456")
        assertFalse(button.isEnabled)
        phone.findViewById<EditText>(R.id.areaCodeEditText).setText("+49")
        assertTrue(button.isEnabled)
        phone.findViewById<EditText>(R.id.numberEditText).setText("12345")
        assertFalse(button.isEnabled)
    }

    @Test
    @Config(qualifiers = "fr")
    fun frenchPrefillsTheAreaCode() {
        val phone = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        assertEquals("+33", phone.findViewById<EditText>(R.id.areaCodeEditText).text.toString())
    }
}

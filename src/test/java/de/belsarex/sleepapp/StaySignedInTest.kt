package de.belsarex.sleepapp

import android.widget.EditText
import de.belsarex.sleepapp.ui.CodeActivity
import de.belsarex.sleepapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class StaySignedInTest : AppTest() {

    @Test
    fun savedUserIsFoundAtTheNextStartAlsoAfterAMenuFetch() {
        awaitBackend()
        val code = Robolectric.buildActivity(CodeActivity::class.java).setup().get()
        code.findViewById<EditText>(R.id.codeEditText).setText("N10001")
        code.clickAndAwait(R.id.goButton)
        // The menu fetch takes over the applicant's fields and stores the user again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { storedUser()?.firstname == "Anna" }

        // Next start: the user is only in the database, and App.onCreate reads it back.
        App::class.java.getDeclaredField("user").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        waitUntil { App.user != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertFalse(main.isFinishing)
        assertEquals("A1", App.user!!.aid)
    }
}

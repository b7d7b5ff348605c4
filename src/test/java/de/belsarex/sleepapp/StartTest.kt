/*
 * Checks that, with no user in App or the database, MainActivity starts CodeActivity and finishes
 * itself during onCreate. The AppTest teardown has already dropped any user left from an earlier
 * test.
 */
package de.belsarex.sleepapp

import de.belsarex.sleepapp.ui.CodeActivity
import de.belsarex.sleepapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun withoutStoredUserTheCodeScreenOpens() {
        // A screen that finishes in onCreate is not resumed.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()

        assertEquals(CodeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}

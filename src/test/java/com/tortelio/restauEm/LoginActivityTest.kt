/*
 * Checks that LoginActivity finishes at once and forwards to MainActivity in a new, cleared task,
 * passing the login flag saved in "UserSession" as the IS_LOGGED_IN extra. launch() runs the
 * checks every start shares and returns the forwarded intent, which the test reads first with
 * nothing saved and then after saving true.
 */
package com.tortelio.restauEm

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun launch(): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Masking with the two flags requires both bits while tolerating any other flags the
        // activity adds.
        val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(clearTask, next.flags and clearTask)
        return next
    }

    @Test
    fun routesBySavedSession() {
        // Each read's default is the opposite of the expected value, so a missing extra fails the
        // assert.
        assertEquals(false, launch().getBooleanExtra("IS_LOGGED_IN", true))

        // commit() writes synchronously, so the next launch reads true.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE)
            .edit().putBoolean("IS_LOGGED_IN", true).commit()
        assertEquals(true, launch().getBooleanExtra("IS_LOGGED_IN", false))
    }
}

/*
 * Starts whatever activity the package manager names as the launch entry and checks that it is
 * AuthActivity. The sign-in menu must be visible with the login form hidden, and tapping openLogin
 * must show the form and hide the menu.
 */
package com.mitetro.peer

import android.app.Activity
import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherActivityShowsSignInMenu() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(type, launch).setup().use { controller ->
            val activity = controller.get()
            assertEquals(AuthActivity::class.java, activity.javaClass)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authMenu).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.authLogin).visibility)
            assertEquals("Sign in with MitetroId", activity.findViewById<Button>(R.id.openMitetroId).text.toString())
            activity.findViewById<View>(R.id.openLogin).performClick()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authLogin).visibility)
            assertTrue(activity.findViewById<View>(R.id.authMenu).visibility != View.VISIBLE)
        }
    }
}

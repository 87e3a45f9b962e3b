package com.mitetro.peer

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/** Sign-in, registration, recovery and token refresh from AuthActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private val server = StandInServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { PeerSessionStore(app) }

    @Before fun point() {
        System.setProperty("peer.server", server.url)
        AndroidKeyStoreStandIn.install()
    }

    @After fun stop() {
        System.clearProperty("peer.server")
        server.close()
    }

    @Test fun registrationConfirmsTheMailedCodeAndChoosesAUsername() {
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.openRegister).performClick()
        type(activity.findViewById(R.id.registerName), "Ann Example")
        type(activity.findViewById(R.id.registerEmail), "ann@example.org")
        type(activity.findViewById(R.id.registerPassword), "short")
        activity.findViewById<View>(R.id.registerSubmit).performClick()
        assertEquals(app.getString(R.string.auth_error_password_short), message(latest()))
        type(activity.findViewById(R.id.registerPassword), "long enough")
        activity.findViewById<View>(R.id.registerSubmit).performClick()
        assertEquals(app.getString(R.string.auth_error_policy), message(latest()))
        assertNull(server.api.lastCode("ann@example.org", "verification"))

        activity.findViewById<CheckBox>(R.id.policyCheck).isChecked = true
        activity.findViewById<View>(R.id.registerSubmit).performClick()
        val first = await { latest()?.takeIf { message(it) == app.getString(R.string.auth_verify_message) } }
        val oldCode = server.api.lastCode("ann@example.org", "verification")!!
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val verify = await { latest()?.takeIf { it !== first && it.isShowing } }
        val newCode = server.api.lastCode("ann@example.org", "verification")!!
        assertNotEquals(oldCode, newCode)
        val codeField = editTexts(verify).single()
        type(codeField, oldCode)
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { codeField.error?.toString()?.takeIf { verify.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled } }
        assertEquals("The code is wrong or expired.", codeField.error.toString())
        type(codeField, newCode)
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val username = await { latest()?.takeIf { message(it) == app.getString(R.string.auth_username_message) } }
        type(editTexts(username).single(), "@Ann_01 ")
        username.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
        assertTrue(activity.isFinishing && store.accessToken().isNotBlank())

        // The same e-mail again, signed out: identity_taken shows its message, then the code dialog.
        store.clear()
        val again = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        again.findViewById<View>(R.id.openRegister).performClick()
        type(again.findViewById(R.id.registerName), "Ann Again")
        type(again.findViewById(R.id.registerEmail), "ann@example.org")
        type(again.findViewById(R.id.registerPassword), "another password")
        again.findViewById<CheckBox>(R.id.policyCheck).isChecked = true
        again.findViewById<View>(R.id.registerSubmit).performClick()
        await { latest()?.takeIf { message(it) == app.getString(R.string.auth_verify_message) && it !== verify } }
        assertTrue(ShadowDialog.getShownDialogs().any { message(it as AlertDialog?) == app.getString(R.string.auth_error_already_pending) })
    }

    @Test fun emailSignInCompletesAnUnfinishedRegistrationAndShowsAWrongPassword() {
        runBlocking { register("bo@example.org", "bo password", username = null) }
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.openLogin).performClick()
        type(activity.findViewById(R.id.loginEmail), "bo@example.org")
        type(activity.findViewById(R.id.loginPassword), "not bo's password")
        activity.findViewById<View>(R.id.loginSubmit).performClick()
        assertEquals("Wrong e-mail or password.", message(await { latest()?.takeIf { message(it).startsWith("Wrong") } }))
        assertEquals("", store.accessToken())

        type(activity.findViewById(R.id.loginPassword), "bo password")
        activity.findViewById<View>(R.id.loginSubmit).performClick()
        val assigned = await { latest()?.takeIf { message(it).matches(Regex("Your username is user\\d{6}\\.")) } }
        assertTrue(store.accessToken().isNotBlank())
        assigned.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
        // Registration is complete now: a plain sign-in works.
        runBlocking { PeerApiClient().login("bo@example.org", "bo password", "other-install", "Tablet") }
    }

    @Test fun passwordRecoveryReplacesThePassword() {
        runBlocking { register("cy@example.org", "old password", username = "cy_test") }
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.openRecovery).performClick()
        type(activity.findViewById(R.id.recoveryEmail), "cy@example.org")
        activity.findViewById<View>(R.id.recoverySubmit).performClick()
        val reset = await { latest()?.takeIf { message(it) == app.getString(R.string.auth_recovery_prompt_message) } }
        val (token, password) = editTexts(reset)
        type(token, server.api.lastCode("cy@example.org", "password_reset")!!)
        type(password, "new password")
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.auth_recovery_success), message(await { latest()?.takeIf { it !== reset } }))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authLogin).visibility)

        val old = runCatching { runBlocking { PeerApiClient().login("cy@example.org", "old password", "i", "d") } }
        assertEquals("invalid_credentials", (old.exceptionOrNull() as PeerApiException).code)
        type(activity.findViewById(R.id.loginEmail), "cy@example.org")
        type(activity.findViewById(R.id.loginPassword), "new password")
        activity.findViewById<View>(R.id.loginSubmit).performClick()
        assertEquals(MainActivity::class.java.name, await { shadowOf(activity).nextStartedActivity }.component!!.className)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndARejectedRefreshEndsTheSession() = runBlocking {
        val api = PeerApiClient()
        server.api.accessTtlSeconds = 0
        val expired = register("di@example.org", "di password", username = "di_test")!!
        server.api.accessTtlSeconds = 900
        store.save(expired)
        val tokens = (1..6).map { async(Dispatchers.IO) { api.validAccessToken(store) } }.awaitAll()
        assertEquals(1, server.api.refreshCount.get())
        assertEquals(setOf(store.accessToken()), tokens.toSet())
        api.listDevices(tokens[0])

        // The first refresh token was used up by that rotation.
        store.save(expired)
        val rejected = runCatching { api.validAccessToken(store) }.exceptionOrNull() as PeerApiException
        assertEquals("session_expired" to "Session expired. Sign in again.", rejected.code to rejected.message)
        assertEquals("" to "", store.accessToken() to store.refreshToken())
    }

    /** An account made through the client, reading the mailed code; completed when [username] is given. */
    private suspend fun register(email: String, password: String, username: String?): PeerAuthSession? {
        val api = PeerApiClient()
        api.register(email, password, "Test Person", "en", "UTC")
        api.verifyEmail(email, server.api.lastCode(email, "verification")!!)
        return username?.let { api.completeRegistration(email, password, it, "test-install", "Test device") }
    }

    private fun type(field: EditText, text: String) = field.setText(text)

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun message(dialog: AlertDialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()

    private fun editTexts(dialog: Dialog): List<EditText> {
        fun walk(view: View): List<EditText> = when (view) {
            is EditText -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(dialog.window!!.decorView)
    }

    /** Runs the main looper until [value] gives non-null; requests go to the stand-in on IO threads. */
    private fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out; last dialog: " + runCatching { message(latest()) }.getOrNull() }
            Thread.sleep(10)
        }
    }
}

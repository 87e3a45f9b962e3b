/*
 * Handles sign-in, registration, email verification, username choice and password reset, then
 * stores the resulting session and hands off to MainActivity. onCreate skips straight to the main
 * screen when an access token is already stored; otherwise it shows one of four panels at a time
 * through show. Each submit disables the three submit buttons via setBusy and calls PeerApiClient
 * in a lifecycleScope coroutine. Successful steps chain into dialogs: registration leads to
 * promptVerification, then promptUsername, then authenticated; recovery leads to promptReset and
 * back to the login panel. Panel-level failures go through fail, which re-enables the buttons,
 * while dialog failures are shown on the dialog's own input field.
 */
package com.mitetro.peer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

class AuthActivity : AppCompatActivity() {
    /**
     * Read once in onCreate to decide whether to skip this screen, and written by authenticated
     * and autoCompleteRegistration.
     */
    private lateinit var sessions: PeerSessionStore
    /**
     * The four panel views are assigned only after setContentView, so on the early-return path in
     * onCreate they stay uninitialized and nothing may touch them.
     */
    private lateinit var menu: View
    private lateinit var login: View
    private lateinit var register: View
    private lateinit var recovery: View
    private val api = PeerApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessions = PeerSessionStore(this)
        // Any non-blank stored token counts as signed in; no layout is inflated and no listeners
        // are attached in that case.
        if (sessions.accessToken().isNotBlank()) {
            openMain()
            return
        }
        setContentView(R.layout.activity_auth)

        menu = findViewById(R.id.authMenu)
        login = findViewById(R.id.authLogin)
        register = findViewById(R.id.authRegister)
        recovery = findViewById(R.id.authRecovery)

        findViewById<Button>(R.id.openMitetroId).setOnClickListener { openMitetroId() }
        findViewById<View>(R.id.openLogin).setOnClickListener { show(login) }
        findViewById<View>(R.id.openRegister).setOnClickListener { show(register) }
        findViewById<View>(R.id.openRecovery).setOnClickListener { show(recovery) }
        findViewById<View>(R.id.backLogin).setOnClickListener { show(menu) }
        findViewById<View>(R.id.backRegister).setOnClickListener { show(menu) }
        findViewById<View>(R.id.backRecovery).setOnClickListener { show(menu) }

        findViewById<Button>(R.id.loginSubmit).setOnClickListener { submitLogin() }
        findViewById<Button>(R.id.registerSubmit).setOnClickListener { submitRegistration() }
        findViewById<Button>(R.id.recoverySubmit).setOnClickListener { requestRecovery() }
    }

    /**
     * Compares by reference, so exactly the target panel becomes visible and the other three are
     * hidden; for example, show(menu) hides login, register and recovery.
     */
    private fun show(target: View) {
        listOf(menu, login, register, recovery).forEach {
            it.isVisible = it === target
        }
    }

    /**
     * The same authorization object is saved to MitetroIdPendingAuthStore and used to build the
     * authorize URL, so the stored copy matches the request the browser opens; this activity keeps
     * no reference to it.
     */
    private fun openMitetroId() {
        val authorization = MitetroIdOAuth.start()
        MitetroIdPendingAuthStore(this).save(authorization)
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(MitetroIdOAuth.authorizeUrl(authorization))).apply {
                // BROWSABLE limits the VIEW intent to activities that declare they can be opened
                // from a link.
                addCategory(Intent.CATEGORY_BROWSABLE)
            },
        )
    }

    private fun submitLogin() {
        val email = text(R.id.loginEmail)
        val password = text(R.id.loginPassword)
        // validEmail shows its own error dialog, but a password shorter than 8 characters returns
        // here without any message.
        if (!validEmail(email) || password.length < 8) return
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                api.login(email, password, PeerIdentityStore(this@AuthActivity).getInstallationId(), deviceName())
            }.onSuccess { authenticated(it) }.onFailure {
                // The buttons stay disabled while the automatic completion runs; its failure path
                // calls fail, which re-enables them.
                if (it is PeerApiException && it.code == "registration_incomplete") {
                    // Регистрация не завершена — завершаем её со сгенерированным
                    // именем пользователя.
                    autoCompleteRegistration(email, password)
                } else {
                    fail(it.message ?: getString(R.string.auth_login_failed))
                }
            }
        }
    }

    private fun submitRegistration() {
        val email = text(R.id.registerEmail)
        val fullName = text(R.id.registerName)
        val password = text(R.id.registerPassword)
        // Checks run in this order and stop at the first failure: email, name, password length,
        // then the policy checkbox.
        if (!validEmail(email)) return
        if (fullName.isBlank()) {
            error(getString(R.string.auth_error_name_empty))
            return
        }
        if (password.length < 8) {
            error(getString(R.string.auth_error_password_short))
            return
        }
        if (!findViewById<CheckBox>(R.id.policyCheck).isChecked) {
            error(getString(R.string.auth_error_policy))
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            runCatching {
                api.register(email, password, fullName, appLocale(), TimeZone.getDefault().id)
            }.onSuccess {
                // Busy is cleared before the flow moves into dialogs, because the panel buttons
                // are no longer involved.
                setBusy(false)
                promptVerification(email, password)
            }.onFailure {
                // fail shows an error dialog first, and the verification dialog is shown after it,
                // so it stacks on top of the error.
                if (it is PeerApiException && it.code == "identity_taken") {
                    // Адрес уже ожидает подтверждения — сообщаем об этом и
                    // сразу переводим на ввод кода.
                    fail(getString(R.string.auth_error_already_pending))
                    promptVerification(email, password)
                } else {
                    fail(it.message ?: getString(R.string.auth_register_failed))
                }
            }
        }
    }

    /**
     * The buttons are created with null listeners and replaced in the show listener, because
     * getButton only returns them once the dialog is shown. Replacing the click listener also
     * stops the default dismiss-on-click, so the dialog stays open on bad input.
     */
    private fun promptVerification(email: String, password: String) {
        val code = TextInputEditText(this).apply {
            hint = getString(R.string.common_six_digit_code)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.auth_verify_title)
            .setMessage(R.string.auth_verify_message)
            .setView(code)
            .setNegativeButton(R.string.common_cancel, null)
            .setNeutralButton(R.string.auth_verify_resend, null)
            .setPositiveButton(R.string.common_confirm, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                resendVerification(email, password, dialog)
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Non-digits are stripped before the length check, so "12 34-56" becomes "123456"
                // and is accepted.
                val value = code.text?.toString().orEmpty().filter(Char::isDigit)
                if (value.length != 6) {
                    code.error = getString(R.string.auth_error_6_digits)
                    return@setOnClickListener
                }
                // Disabled while the request runs to avoid a second submit; re-enabled only on
                // failure.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                lifecycleScope.launch {
                    runCatching { api.verifyEmail(email, value) }.onSuccess {
                        dialog.dismiss()
                        promptUsername(email, password)
                    }.onFailure {
                        code.error = it.friendlyMessage(this@AuthActivity, R.string.auth_error_code_invalid)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * On success the current dialog is dismissed and a fresh verification dialog with an empty
     * field is opened; on failure an error dialog appears and resend becomes available again.
     */
    private fun resendVerification(email: String, password: String, dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
        lifecycleScope.launch {
            runCatching { api.resendVerification(email, appLocale()) }.onSuccess {
                dialog.dismiss()
                promptVerification(email, password)
            }.onFailure {
                error(it.friendlyMessage(this@AuthActivity, R.string.auth_resend_failed))
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = true
            }
        }
    }

    /**
     * Built non-cancelable with only a confirm button, so the dialog closes only after
     * completeRegistration succeeds.
     */
    private fun promptUsername(email: String, password: String) {
        val username = TextInputEditText(this).apply {
            hint = getString(R.string.auth_username_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.auth_username_title)
            .setMessage(R.string.auth_username_message)
            .setView(username)
            .setCancelable(false)
            .setPositiveButton(R.string.common_confirm, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Input is trimmed, stripped of one leading "@", and lowercased before matching,
                // so " @John_Doe " becomes "john_doe", which passes USERNAME_PATTERN.
                val value = username.text?.toString().orEmpty().trim().removePrefix("@").lowercase()
                if (!value.matches(USERNAME_PATTERN)) {
                    username.error = getString(R.string.auth_error_username_invalid)
                    return@setOnClickListener
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                lifecycleScope.launch {
                    runCatching {
                        api.completeRegistration(
                            email,
                            password,
                            value,
                            PeerIdentityStore(this@AuthActivity).getInstallationId(),
                            deviceName(),
                        )
                    }.onSuccess {
                        dialog.dismiss()
                        authenticated(it)
                    }.onFailure {
                        username.error = it.friendlyMessage(this@AuthActivity, R.string.auth_username_failed)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        dialog.show()
    }

    private fun autoCompleteRegistration(email: String, password: String) {
        // Produces "user" plus six digits, for example "user482913": ten characters starting with
        // a letter, so it fits USERNAME_PATTERN.
        val username = "user" + (100000..999999).random()
        lifecycleScope.launch {
            runCatching {
                api.completeRegistration(
                    email,
                    password,
                    username,
                    PeerIdentityStore(this@AuthActivity).getInstallationId(),
                    deviceName(),
                )
            }.onSuccess {
                // The session is kept at once; the home screen opens once the name is seen.
                sessions.save(it)
                // The error dialog returned by error is reused to display the assigned name, and
                // openMain runs from its dismiss listener.
                error(getString(R.string.auth_username_auto_assigned, username)).setOnDismissListener { openMain() }
            }.onFailure {
                fail(it.friendlyMessage(this@AuthActivity, R.string.auth_username_failed))
            }
        }
    }

    /**
     * Only the email is checked here; on success the reset dialog takes over and the buttons are
     * re-enabled first.
     */
    private fun requestRecovery() {
        val email = text(R.id.recoveryEmail)
        if (!validEmail(email)) return
        setBusy(true)
        lifecycleScope.launch {
            runCatching { api.requestPasswordReset(email, appLocale()) }.onSuccess {
                setBusy(false)
                promptReset(email)
            }.onFailure {
                fail(it.friendlyMessage(this@AuthActivity, R.string.auth_recovery_failed))
            }
        }
    }

    private fun promptReset(email: String) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24dp to pixels; at density 2.0 this gives 48 px of horizontal padding on
            // each side.
            val dp = (24 * resources.displayMetrics.density).toInt()
            setPadding(dp, 0, dp, 0)
        }
        val token = EditText(this).apply {
            hint = getString(R.string.auth_recovery_token_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val password = EditText(this).apply {
            hint = getString(R.string.auth_recovery_new_password_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        layout.addView(token)
        layout.addView(password)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.auth_recovery_new_password_hint)
            .setMessage(R.string.auth_recovery_prompt_message)
            .setView(layout)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_save, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The token is digit-filtered and must be exactly 6 digits, while the new password
                // is taken untrimmed and must be at least 8 characters.
                val tokenValue = token.text?.toString().orEmpty().filter(Char::isDigit)
                val passwordValue = password.text.toString()
                if (tokenValue.length != 6) {
                    token.error = getString(R.string.auth_error_token_empty)
                    return@setOnClickListener
                }
                if (passwordValue.length < 8) {
                    password.error = getString(R.string.auth_error_password_short_simple)
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    runCatching { api.resetPassword(email, tokenValue, passwordValue) }.onSuccess {
                        // After success the user is sent to the login panel to sign in with the
                        // new password; no session is created here.
                        dialog.dismiss()
                        info(getString(R.string.auth_recovery_success))
                        show(login)
                    }.onFailure {
                        password.error = it.friendlyMessage(this@AuthActivity, R.string.auth_recovery_change_failed)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * The session is saved before MainActivity is started, so it is already stored when the next
     * screen opens.
     */
    private fun authenticated(session: PeerAuthSession) {
        sessions.save(session)
        openMain()
    }

    /**
     * finish removes this activity from the back stack, so pressing back from the main screen does
     * not return here.
     */
    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * All three submit buttons are toggled together, whichever panel is showing.
     */
    private fun setBusy(value: Boolean) {
        listOf(R.id.loginSubmit, R.id.registerSubmit, R.id.recoverySubmit).forEach {
            findViewById<Button>(it).isEnabled = !value
        }
    }

    private fun fail(message: String) {
        setBusy(false)
        error(message)
    }

    private fun validEmail(value: String): Boolean {
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) return true
        error(getString(R.string.auth_error_invalid_email))
        return false
    }

    /**
     * Trims every field, including passwords, so leading and trailing spaces are never sent.
     */
    private fun text(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    /**
     * Returns the AlertDialog from show(), which lets callers such as autoCompleteRegistration
     * attach a dismiss listener.
     */
    private fun error(message: String) = AlertDialog.Builder(this)
        .setTitle(R.string.common_error)
        .setMessage(message)
        .setPositiveButton(R.string.common_ok, null)
        .show()

    private fun info(message: String) = AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.common_ok, null)
        .show()

    private fun deviceName(): String = PeerDeviceInfo.authSessionName()

    /**
     * Sends a BCP 47 tag such as "ru-RU", falling back to "en" when the tag is blank.
     */
    private fun appLocale(): String = Locale.getDefault().toLanguageTag().ifBlank { "en" }

    companion object {
        /**
         * Allows a lowercase letter followed by 4 to 31 lowercase letters, digits or underscores,
         * giving 5 to 32 characters in total.
         */
        private val USERNAME_PATTERN = Regex("^[a-z][a-z0-9_]{4,31}$")
    }
}

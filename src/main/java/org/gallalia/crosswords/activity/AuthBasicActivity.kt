/*
 * Signs a user in to a crossword provider with a username and password. A tap on sign-in starts a
 * LoginTask, which looks up the provider's authenticator off the main thread and validates a
 * session built from the entered values. Back on the main thread, a success finishes the activity
 * with that session, while a failure shows the first message beside the username field. The task
 * holds the activity only weakly, so an activity that has been collected gets no update.
 */
package org.gallalia.crosswords.activity

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.inject.ViewInjector.InjectView
import app.inject.injectActivity
import app.snackbar.ext.showText
import app.view.ext.textString
import java.lang.ref.WeakReference
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.kext.createAuthenticator

class AuthBasicActivity : AuthActivity() {

    @InjectView(layoutId = R.id.username)
    private lateinit var usernameField : EditText

    @InjectView(layoutId = R.id.password)
    private lateinit var passwordField : EditText

    @InjectView(layoutId = R.id.sign_in)
    private lateinit var signInButton : Button

    /**
     * The running login, if any. A new sign-in cancels it first, and onPostExecute drops a
     * cancelled task's result.
     */
    private var loginTask : LoginTask? = null

    private class LoginTask(activity : AuthBasicActivity,
                            private val username: String,
                            private val password: String)
        : AsyncTask<Void, Void, Authenticator.ValidationResult>() {

        private val activityRef = WeakReference(activity)

        /**
         * Returns null only when the activity is already gone. A missing provider or
         * authenticator, and any exception from validate, become a failure result carrying the
         * generic login error text instead of an exception.
         */
        override fun doInBackground(vararg params: Void): Authenticator.ValidationResult? {
            activityRef.get()?.let { activity ->
                val authenticator = CrosswordLookup.getProvider(activity.providerId)?.createAuthenticator()
                        ?: run {
                    CrashlyticsLogger.logMessage(
                            "BasicAuth: Provider ${activity.providerId} has no authenticator")
                    return Authenticator.ValidationResult(
                            activity.getString(R.string.unexpected_login_error))
                }
                return try {
                    authenticator.validate(activity.buildCredentials(username, password), activity)
                } catch (e: Exception) {
                    Log.e(TAG, "Authenticator threw exception", e)
                    CrashlyticsLogger.logException(e)
                    Authenticator.ValidationResult(
                            activity.getString(R.string.unexpected_login_error))
                }
            }

            return null
        }

        override fun onPostExecute(result: Authenticator.ValidationResult?) {
            // A null result means the activity was collected, so there is nothing to update.
            result ?: return

            if (!isCancelled) {
                activityRef.get()?.let { activity ->
                    result.takeIf { it.isSuccess() }?.let {
                        activity.finishWithSession(activity.buildCredentials(username, password))
                    } ?: run {
                        result.getMessages().firstOrNull()?.let { errMsg ->
                            activity.showUsernameError(errMsg)
                        }
                    }
                    activity.loginTask = null
                }
            }
        }
    }

    private fun startLoginTask(username: String, password: String) {
        loginTask?.cancel(true)
        loginTask = LoginTask(this, username, password)
                .apply { execute() }
    }

    /**
     * The map keys come from intent extras. A missing extra leaves that value out, so with neither
     * extra the session carries an empty map.
     */
    private fun buildCredentials(username: String, password: String) =
            Authenticator.Session(HashMap<String, String>().apply {
                sessionUsername?.let { put(it, username) }
                sessionPassword?.let { put(it, password) }
            })

    private val sessionPassword : String?
    get() = intent?.getStringExtra("extra.sessionPassword")

    private val sessionUsername: String?
    get() = intent?.getStringExtra("extra.sessionUsername")

    private fun showUsernameError(message: String) {
        showText(usernameField, message)
    }

    override val prefix: String
    get() = "/BasicAuth"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_basic)
        injectActivity()
        CrosswordLookup.getProvider(providerId)?.let { provider -> title = provider.name }
        signInButton.setOnClickListener {
            // Empty fields are sent as empty strings rather than skipped, so validation decides
            // what to report.
            startLoginTask(usernameField.textString() ?: "",
                    passwordField.textString() ?: "") }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        private val TAG = AuthBasicActivity::class.java.simpleName
    }
}

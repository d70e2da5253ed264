/*
 * Base for sign-in screens: it reads a tracking name, an optional user bundle and a provider id
 * from the launching intent, and logs a start event on each resume. Subclasses hand a session to
 * finishWithSession, which returns it to the caller as an OK result along with the provider id and
 * the user bundle.
 */
package org.gallalia.crosswords.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import org.gallalia.crosswords.analytics.TrackerUtils
import org.gallalia.crosswords.authenticator.Authenticator

abstract class AuthActivity: BaseActivity() {
    private val trackName: String
        get() {
            return intent?.getStringExtra("extra.trackName") ?: ""
        }

    private val userData: Bundle?
        get() {
            return intent?.getBundleExtra("extra.userData")
        }

    /**
     * Falls back to -1 when there is no intent or no such extra, and that -1 is still passed back
     * in the result.
     */
    protected val providerId: Int
        get() = intent?.getIntExtra("extra.providerId", -1) ?: -1

    protected abstract val prefix: String

    /**
     * A null session still finishes with RESULT_OK, so callers must check "result.sessionData"
     * themselves.
     */
    protected fun finishWithSession(session: Authenticator.Session?) {
        val data = Intent()
        data.putExtra("result.sessionData", session)
        data.putExtra("result.providerId", providerId)
        // "result.userData" is set only when the caller supplied a bundle.
        userData?.let {
            data.putExtra("result.userData", it)
        }

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up closes without calling setResult, so the caller receives Android's default
            // RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, not only the first, so returning to the screen logs another
        // event.
        TrackerUtils.logEventWithBlock("startAuth") {
            it.putString("prefix", prefix)
            it.putString("name", trackName)
        }
    }
}

/*
 * Provider helpers that build the authenticator named by class, tell whether authentication is
 * needed, and locate the per-provider session file.
 */
package org.gallalia.crosswords.kext

import java.io.File
import org.gallalia.crosswords.App
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.objects.Provider

fun Provider.createAuthenticator(): Authenticator? {
    var authenticator: Authenticator? = null

    this.authenticator?.let {
        // The named class must have a no-arg constructor and implement Authenticator; each args
        // pair goes to putValue. With no class name, the result is null.
        authenticator = Class.forName(it).newInstance() as Authenticator
        authenticatorArgs?.forEach { (key, value) ->
            authenticator?.putValue(key, value)
        }
    }

    return authenticator
}

fun Provider.requiresAuth() = authenticator != null
/**
 * For example, id 3 maps to sessionData-3.prop in the app files directory.
 */
fun Provider.getSessionFile() = File(App.getInstance().filesDir, "sessionData-$id.prop")

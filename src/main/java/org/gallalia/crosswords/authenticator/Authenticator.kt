/*
 * Provides the base for per-site login handling: each authenticator keeps its own string settings,
 * while a Session holds the key/value pairs of one login. Sessions are stored in a properties file
 * and passed between Android components as a Parcelable. Subclasses override resolveUrl,
 * applyCookies and validate as needed, and must supply the login intent and the rule that detects
 * a failed login from an HTTP response. ValidationResult carries a success flag plus messages for
 * the user.
 */
package org.gallalia.crosswords.authenticator

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.util.toUrl
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties

abstract class Authenticator {
    /**
     * Filled through putValue and read through getValue; a key that was never put yields null.
     */
    private val values = HashMap<String, String>()

    /**
     * By default the URL is used unchanged and the session is ignored.
     */
    open fun resolveUrl(url: String, session: Session?): URL {
        return url.toUrl()
    }

    fun getValue(key: String): String? {
        return values[key]
    }

    @Throws(IOException::class)
    fun loadSession(file: File): Session? {
        // A missing or unreadable file returns null rather than throwing, but a malformed file can
        // still throw from load.
        if (file.exists() && file.canRead()) {
            val properties = Properties()
            FileInputStream(file).use { input -> properties.load(input) }
            val map: MutableMap<String, String> = LinkedHashMap<String, String>()
            for (key in properties.stringPropertyNames()) {
                val value = properties[key]
                // Only String values are kept, so any non-string entry in the Properties is
                // dropped.
                if (value is String) map[key] = value
            }
            return Session(map)
        }
        return null
    }

    fun putValue(key: String, value: String) {
        values[key] = value
    }

    /**
     * Checks whether the given session is able to log in
     */
    @Throws(IOException::class)
    open fun validate(session: Session?, context: Context): ValidationResult {
        // Subclasses that do not override this throw when validation is requested.
        throw NotImplementedError("Validation not implemented")
    }

    abstract fun createLoginIntent(context: Context): Intent

    /**
     * By default nothing is added to the request.
     */
    open fun applyCookies(connection: HttpURLConnection, session: Session?) {}
    abstract fun isLoginFailure(responseCode: Int, stream: InputStream): Boolean

    class Session : Parcelable {
        private val map: HashMap<String, String>

        constructor(initialMap: Map<String, String>) {
            // Copies the given map, so later changes to the caller's map do not reach the session.
            this.map = HashMap(initialMap)
        }

        constructor() {
            map = HashMap()
        }

        /**
         * Reads the keys array first and then the values array, matching writeToParcel, and pairs
         * the entries by position.
         */
        private constructor(parcel: Parcel) : this(
            parcel.createStringArray()!!
                .zip(parcel.createStringArray()!!)
                .toMap())

        fun getValue(key: String): String? {
            return lookup(key)
        }

        fun keys(): Set<String> {
            // Returns the live key set of the backing map.
            return map.keys
        }

        fun lookup(key: String): String? {
            return map[key]
        }

        @Throws(IOException::class)
        fun save(file: File) {
            val properties = Properties()
            properties.putAll(map)
            // Overwrites the file in a format that loadSession reads back.
            FileOutputStream(file).use { os -> properties.store(os, null) }
        }

        override fun describeContents(): Int {
            // Zero means the parcel holds no file descriptors.
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            val keys = map.keys.toTypedArray()
            dest.writeStringArray(keys)
            // Values follow the order of the keys array, so the reading constructor can pair them
            // by index.
            val values = keys.map { key -> map[key] }.toTypedArray()
            dest.writeStringArray(values)
        }

        companion object {
            @JvmField
            val CREATOR =
                object : Parcelable.Creator<Session> {
                    override fun createFromParcel(parcel: Parcel): Session {
                        return Session(parcel)
                    }

                    override fun newArray(size: Int): Array<Session?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    class ValidationResult {
        private val messages: List<String>
        private val success: Boolean

        /**
         * With no arguments the result is a failure with no messages.
         */
        constructor(success: Boolean = false, messages: List<String> = emptyList()) {
            this.success = success
            this.messages = messages
        }

        constructor(errorMessage: String) {
            success = false
            messages = listOf(errorMessage)
        }

        fun getMessages(): List<String> {
            return messages
        }

        fun isSuccess(): Boolean {
            return success
        }
    }
}

/*
 * Shared helpers: the current epoch time, a lazily built puzzle date format, and stripping SQL
 * LIKE wildcards from search text.
 */
package org.gallalia.crosswords.kext

import android.os.Build
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.gallalia.crosswords.App
import org.gallalia.crosswords.R

fun now(): Long = System.currentTimeMillis()

val dateFormat: DateFormat by lazy {
    with(App.getInstance()) {
        // On N and later the first configured locale is used, or the default when the list is
        // empty; older versions read the single locale field.
        val locale = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                val locales = resources.configuration.locales
                if (locales.size() > 0)
                    locales[0] else
                    Locale.getDefault()
            }
            else -> resources.configuration.locale
        }

        SimpleDateFormat(getString(R.string.puzzle_date_format), locale)
    }
}

/**
 * For example, "50%_off" becomes "50off".
 */
fun String.sanitizeLikeQuery(): String = replace("(%|_)".toRegex(), "")

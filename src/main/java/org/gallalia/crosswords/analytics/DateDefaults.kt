package org.gallalia.crosswords.analytics

import org.gallalia.crosswords.kext.now

/**
 * The default date is taken on each call, so every import gets the current time.
 */
object DateDefaults {
    /**
     * The date an import gets when none is given: now.
     */
    fun defaultDate() = now()
}

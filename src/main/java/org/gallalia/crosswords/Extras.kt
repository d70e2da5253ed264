/*
 * Reads the extras_enabled boolean resource anew on each access, through the application instance.
 */
package org.gallalia.crosswords

object Extras {
    val isExtrasEnabled: Boolean
        get() = App.getInstance().resources.getBoolean(R.bool.extras_enabled)
}

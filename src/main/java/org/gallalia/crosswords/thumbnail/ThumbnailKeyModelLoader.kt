package org.gallalia.crosswords.thumbnail

import b.a.a.e_2
import b.a.a.j.h.a_2
import b.a.a.j.j.g

/**
 * The model and the data are both the hash string; width and height are ignored, so every size
 * maps to the same fetcher.
 */
class ThumbnailKeyModelLoader : g<String, String> {
    override fun a(hash: String, width: Int, height: Int): a_2<String> {
        return HashDataFetcher(hash)
    }

    private class HashDataFetcher(private val hash: String) : a_2<String> {

        override fun a(): String {
            return hash
        }

        override fun b() {}

        override fun cancel() {}

        override fun c(priority: e_2): String {
            return hash
        }

    }
}

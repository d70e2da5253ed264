package org.gallalia.crosswords.thumbnail

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader

/**
 * The model and the data are both the hash string; width and height are ignored, so every size
 * maps to the same fetcher.
 */
class ThumbnailKeyModelLoader : ModelLoader<String, String> {
    override fun getResourceFetcher(hash: String, width: Int, height: Int): DataFetcher<String> {
        return HashDataFetcher(hash)
    }

    private class HashDataFetcher(private val hash: String) : DataFetcher<String> {

        override fun getId(): String {
            return hash
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun loadData(priority: Priority): String {
            return hash
        }

    }
}

package org.gallalia.crosswords.thumbnail

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader

/**
 * The model and the data are both the crossword's row id string; width and height are ignored,
 * so every size maps to the same fetcher.
 */
class ThumbnailKeyModelLoader : ModelLoader<String, String> {
    override fun getResourceFetcher(crosswordId: String, width: Int, height: Int): DataFetcher<String> {
        return CrosswordIdFetcher(crosswordId)
    }

    private class CrosswordIdFetcher(private val crosswordId: String) : DataFetcher<String> {

        override fun getId(): String {
            return crosswordId
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun loadData(priority: Priority): String {
            return crosswordId
        }

    }
}

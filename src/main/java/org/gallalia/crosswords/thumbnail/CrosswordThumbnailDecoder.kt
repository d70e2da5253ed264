/*
 * A Glide decoder that turns a crossword id string into a bitmap of the requested size. It loads
 * the crossword from CrosswordStorage, draws it with ThumbnailRenderer onto a fresh ARGB_8888
 * canvas, and logs how long that took. An id with no stored crossword yields null, so Glide gets
 * no resource.
 */
package org.gallalia.crosswords.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.util.Log
import app.render.ThumbnailRenderer
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import org.gallalia.crosswords.CrosswordStorage

class CrosswordThumbnailDecoder(context: Context) : ResourceDecoder<String, Bitmap> {
    private val generator: ThumbnailRenderer = ThumbnailRenderer(context)

    override fun decode(crosswordId: String, width: Int, height: Int): Resource<Bitmap>? {
        val started = SystemClock.uptimeMillis()
        // The id must parse as a Long; otherwise toLong() throws NumberFormatException.
        val cw = CrosswordStorage.getCrossword(crosswordId.toLong())
                ?: return null

        val thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        with(Canvas(thumbnail)) {
            save()
            clipRect(0, 0, width, height)
            generator.drawPuzzle(this, cw, null, 0)
            restore()
        }
        Log.d(TAG, "Generated ${width}x$height thumbnail in ${SystemClock.uptimeMillis() - started}ms")
        return SimpleResource(thumbnail)
    }

    /**
     * A fixed id that Glide folds into the cache key for decoded thumbnails.
     */
    override fun getId(): String = "org.gallalia.crosswords.CrosswordThumbnailGenerator"

    companion object {
        private val TAG = CrosswordThumbnailDecoder::class.java.simpleName
    }

}

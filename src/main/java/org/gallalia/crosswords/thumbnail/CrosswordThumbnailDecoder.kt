package org.gallalia.crosswords.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.util.Log
import b.a.a.j.e_2
import b.a.a.j.i.k
import b.a.a.j.k.c_2
import e.a.a.c.a_2
import org.gallalia.crosswords.CrosswordStorage

class CrosswordThumbnailDecoder(context: Context) : e_2<String, Bitmap> {
    private val generator: a_2 = a_2(context)

    override fun b(crosswordId: String, width: Int, height: Int): k<Bitmap>? {
        val started = SystemClock.uptimeMillis()
        // A missing crossword yields null rather than a blank bitmap.
        val cw = CrosswordStorage.getCrossword(crosswordId.toLong())
                ?: return null

        // The bitmap is exactly the requested size, and drawing is clipped to it so the generator
        // cannot paint outside.
        val thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        with(Canvas(thumbnail)) {
            save()
            clipRect(0, 0, width, height)
            generator.f(this, cw, null, 0)
            restore()
        }
        Log.d(TAG, "Generated ${width}x$height thumbnail in ${SystemClock.uptimeMillis() - started}ms")
        return c_2(thumbnail)
    }

    /**
     * This id string identifies the decoder; changing it changes what earlier results are matched
     * against.
     */
    override fun a(): String = "org.gallalia.crosswords.CrosswordThumbnailGenerator"

    companion object {
        private val TAG = CrosswordThumbnailDecoder::class.java.simpleName
    }

}

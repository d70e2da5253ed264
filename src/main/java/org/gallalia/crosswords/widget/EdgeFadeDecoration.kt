/*
 * Draws a gradient band over the top and bottom edges of a vertical RecyclerView, each band's
 * opacity set by how much content lies beyond that edge. The gradient shader is built once in
 * init, and onDrawOver reuses one Rect and Paint for both bands, drawing the bottom band by moving
 * the canvas down and rotating it 180 degrees.
 */
package org.gallalia.crosswords.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min

class EdgeFadeDecoration(
        private val fadeHeight: Int,
        startColor: Int,
        endColor: Int = Color.TRANSPARENT)
    : RecyclerView.ItemDecoration() {

    private val halfFadeHeight = fadeHeight / 2
    private val rect = Rect()
    private val paint = Paint()

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        if (fadeHeight == 0) {
            return
        }

        val scrollY = parent.computeVerticalScrollOffset()
        val scrollMax = parent.computeVerticalScrollRange()

        rect.set(0, 0, parent.right, fadeHeight)

        // Each band reaches full opacity once half its height of content lies past that edge; e.g.
        // fadeHeight 40 gives halfFadeHeight 20, so scrollY 10 yields phaseIn 0.5 and alpha 127.
        val phaseIn = min(scrollY, halfFadeHeight).toFloat() / halfFadeHeight
        val phaseOut = min(scrollMax - scrollY - parent.height, halfFadeHeight)
                .toFloat() / halfFadeHeight

        canvas.save()

        paint.alpha = (phaseIn * 255).toInt()
        canvas.drawRect(rect, paint)

        canvas.translate(0f, parent.height - fadeHeight.toFloat() + 1)
        canvas.rotate(180f, rect.centerX().toFloat(), rect.centerY().toFloat())

        paint.alpha = (phaseOut * 255).toInt()
        canvas.drawRect(rect, paint)

        canvas.restore()
    }

    init {
        paint.shader = LinearGradient(0f, 0f, 0f,
                fadeHeight.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
    }
}

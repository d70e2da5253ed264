/*
 * Draws a crossword grid onto a canvas and can save it as a PNG file, showing solutions, circles
 * or a player's entries as chosen. The renderer sets up its paints once from the display metrics.
 * Each drawPuzzle call builds a DrawContext that sizes square cells to fit the canvas, fills the
 * background, and walks the grid row by row, handing each cell's rectangle to drawCell.
 * renderToFile wraps drawPuzzle with a bitmap of the requested size.
 */
package app.render

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.GameProgress
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

class ThumbnailRenderer(context: Context) {

    companion object {
        private val gridColor = Color.parseColor("#000000")
        private val cellColor = Color.parseColor("#ffffff")
        private val backgroundColor = Color.parseColor("#000000")
        private val circleColor = Color.parseColor("#555555")
        private val answerColor = Color.parseColor("#000000")

        // Bits of the flags argument
        private const val FLAG_SHOW_SOLUTION = 1
        private const val FLAG_SHOW_CIRCLES = 2
        /**
         * Flags 6 shows circles and entries, while flags 3 shows circles and solutions.
         */
        private const val FLAG_SHOW_ENTRIES = 4
    }

    private val gridPaint = Paint()
    private val cellPaint = Paint()
    private val backgroundPaint = Paint()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * One density-independent pixel, so a density of 2.0 gives 2-pixel grid strokes; the same
     * width is also taken off when sizing cells.
     */
    private var lineWidth: Float = 0.0f
    /**
     * Step by which entry text shrinks on each pass of the fitting loop.
     */
    private var scaledDensity: Float = 0.0f

    init {
        initPaints(context.resources)
    }

    private fun initPaints(resources: Resources) {
        val dm = resources.displayMetrics
        scaledDensity = dm.scaledDensity

        gridPaint.color = gridColor
        gridPaint.style = Paint.Style.STROKE
        cellPaint.color = cellColor
        cellPaint.style = Paint.Style.FILL
        backgroundPaint.color = backgroundColor
        backgroundPaint.style = Paint.Style.FILL
        circlePaint.color = circleColor
        circlePaint.style = Paint.Style.STROKE

        lineWidth = 1.0f * dm.density

        gridPaint.strokeWidth = lineWidth
        backgroundPaint.strokeWidth = lineWidth
    }

    private inner class DrawContext(
        val canvas: Canvas,
        val crossword: Crossword,
        val progress: GameProgress?,
        val flags: Int
    ) {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val width: Int
        val height: Int
        val cellSize: Float
        val circleRadius: Float
        val maxTextSize: Float
        val bounds = Rect()
        val fontMetrics: Paint.FontMetrics

        init {
            this.width = canvas.width
            this.height = canvas.height

            val max = max(crossword.width, crossword.height)

            // The longer grid side spans the shorter canvas side less one line width. For a
            // 200x300 canvas, a 15x10 grid and lineWidth 2, this gives 200/15 - 2/15 = 13.2, a
            // 198-pixel-wide grid.
            this.cellSize = min(this.width, this.height) / max.toFloat() - lineWidth / max
            // Inset by the circle paint's stroke so the ring stays inside the cell.
            this.circleRadius = this.cellSize / 2 - circlePaint.strokeWidth
            // Serves both as the first size tried for entries and as their width limit.
            this.maxTextSize = cellSize * 0.75f

            this.textPaint.color = answerColor

            // Read at the paint's default size, which solution text also uses, because text size
            // changes only in the entries branch.
            this.fontMetrics = textPaint.fontMetrics
        }
    }

    private fun drawCell(ctx: DrawContext, rIdx: Int, cIdx: Int, cellRect: RectF) {
        // Cells are indexed row first; a null cell gets no drawing, so the black background shows
        // through.
        val cell = ctx.crossword.cells()[rIdx][cIdx]

        if (cell != null) {
            ctx.canvas.drawRect(cellRect, this.cellPaint)
            ctx.canvas.drawRect(cellRect, this.gridPaint)

            if (cell.isCircled() && (ctx.flags and FLAG_SHOW_CIRCLES) == FLAG_SHOW_CIRCLES) {
                ctx.canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), ctx.circleRadius, this.circlePaint)
            }

            // Solutions take precedence, so with both bits set (flags 5) entries are never drawn.
            if ((ctx.flags and FLAG_SHOW_SOLUTION) == FLAG_SHOW_SOLUTION) {
                if (!cell.isBlank()) {
                    // Centred horizontally, with the baseline raised by the descent so that
                    // descenders stay inside the cell.
                    ctx.canvas.drawText(
                        cell.solution(),
                        cellRect.centerX() - ctx.textPaint.measureText(cell.solution()) / 2,
                        cellRect.bottom - ctx.fontMetrics.descent,
                        ctx.textPaint
                    )
                }
            } else if ((ctx.flags and FLAG_SHOW_ENTRIES) == FLAG_SHOW_ENTRIES) {
                // A null progress or an empty square yields null, and nothing is drawn.
                val entry = ctx.progress?.entryAt(rIdx, cIdx)

                if (entry != null) {
                    var text: String

                    // Keeps the first 8 characters and adds an ellipsis, so a 10-character entry is
                    // drawn as 9 characters.
                    text = if (entry.length > 8) {
                        entry.substring(0, 8) + "\u2026"
                    } else
                        entry

                    // With maxTextSize 30 and scaledDensity 2, a text 36 wide at size 30 is
                    // measured again at 28, 26 and so on until it fits.
                    var ts = ctx.maxTextSize
                    var tw: Float

                    // Shrink the text size until the measured width is below maxTextSize
                    do {
                        ctx.textPaint.textSize = ts
                        tw = ctx.textPaint.measureText(text)
                        ts -= this.scaledDensity
                    } while (tw >= ctx.maxTextSize)

                    // Half the height of a capital at the final size centres the letters
                    // vertically.
                    ctx.textPaint.getTextBounds("A", 0, 1, ctx.bounds)
                    val th = ctx.bounds.height() / 2

                    ctx.canvas.drawText(text, cellRect.centerX() - tw / 2.0f,
                        cellRect.centerY() + th, ctx.textPaint)
                }
            }
        }
    }

    fun drawPuzzle(canvas: Canvas, crossword: Crossword, progress: GameProgress?, flags: Int) {
        val ctx = DrawContext(canvas, crossword, progress, flags)

        // Fills the whole canvas so the margins left by centring also show the background.
        val bgRect = RectF(0.0f, 0.0f, ctx.width.toFloat(), ctx.height.toFloat())

        ctx.canvas.drawRect(bgRect, this.backgroundPaint)

        val gridWidth = ctx.cellSize * crossword.width
        val gridHeight = ctx.cellSize * crossword.height

        val cellRect = RectF()

        // With the numbers above, the grid starts (200 - 198) / 2 = 1 pixel from the left.
        var startX = ((ctx.width - gridWidth) / 2.0f)
        var y = ((ctx.height - gridHeight) / 2.0f)

        for (rIdx in 0 until crossword.height) {
            var x = startX

            for (cIdx in 0 until crossword.width) {
                // One RectF is reused for every cell; drawCell must not keep it.
                cellRect.set(x, y, x + ctx.cellSize, y + ctx.cellSize)

                drawCell(ctx, rIdx, cIdx, cellRect)

                x += ctx.cellSize
            }

            y += ctx.cellSize
        }
    }

    @Throws(FileNotFoundException::class)
    fun renderToFile(path: String, crossword: Crossword, progress: GameProgress?,
                  width: Int, height: Int, flags: Int) {

        // RGB_565 has no alpha, which is harmless here because drawPuzzle paints every pixel.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val cv = Canvas(bmp)

        drawPuzzle(cv, crossword, progress, flags)

        // Opening fails with FileNotFoundException when the path cannot be written; use closes the
        // stream even if compress throws.
        val stream = FileOutputStream(path)
        stream.use {
            // PNG is lossless, so the quality value of 80 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 80, it)
        }
    }

}

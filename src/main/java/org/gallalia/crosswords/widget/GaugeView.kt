/*
 * Draws a horizontal stacked bar of four colored segments for blank, problem, damaged and success
 * shares, each labeled with a whole percentage. animateTo and setValues clamp the four inputs,
 * round them to percentages that sum to 100, and set the segment fractions, either through a
 * ValueAnimator or at once. layoutSegments turns the fractions into nested rectangles anchored at
 * the left edge. onDraw paints them clipped to the padded bounds that onSizeChanged computes. The
 * segment order fixed in init must match the order of the fraction arrays built in both entry
 * points.
 */
package org.gallalia.crosswords.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.core.view.ViewCompat
import org.gallalia.crosswords.R
import ui.dialog.withStyledAttributes
import java.util.Arrays

class GaugeView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Shared by all segments both for measuring labels in setPercentage and for drawing them, so
     * its text size must be set before any percentage is assigned.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Padded content area; it stays empty until onSizeChanged runs, so any layout before then
     * gives zero-width rects.
     */
    private val bounds = RectF()
    /**
     * Order is blank, problem, damaged, success, matching indices 0 to 3 of the rounded
     * percentages and the fraction arrays.
     */
    private val segments = mutableListOf<Segment>()
    private var padding = 0f

    private val listener = GaugeAnimatorListener(this)

    private inner class Segment internal constructor(color: Int) {
        // Share of the bar width, from 0 to 1, that this segment adds beyond the segments laid out
        // before it.
        internal var fraction = 0f
        // Width already covered by segments laid out earlier; draw subtracts it to get the visible
        // part of this rect.
        private var offset = 0f
        private val fillPaint = Paint().apply {
            this.color = color
            style = Paint.Style.FILL
        }
        private val rect = RectF()
        private val textBounds = Rect()
        private var percentage = 0
        private var label = ""

        fun draw(canvas: Canvas) {
            val textWidth = textBounds.width().toFloat()
            val textHeight = textBounds.height().toFloat()
            canvas.drawRect(rect, fillPaint)
            // The label is drawn only if it fits in the visible slice (rect width minus offset)
            // with padding on both sides, and only if it is shorter than the bar.
            if (padding * 2 + textWidth < rect.width() - offset && textHeight < rect.height()) {
                // A 100% segment spans the whole bar, so its label is centered instead of
                // right-aligned.
                val textX = if (percentage == 100)
                    bounds.centerX() - textBounds.width() / 2f
                else
                    rect.right - (textWidth + padding)
                // For a 40px bar with 10px text, the baseline lands at 40 - 5 + 1 = 36.
                val textY = rect.bottom - textHeight / 2 + 1
                canvas.drawText(label, textX, textY, textPaint)
            }
        }

        // Returns the cumulative filled width: with width 200, offset 50 and fraction 0.25, the
        // rect ends 100 past bounds.left, and 100 becomes the next segment's offset.
        fun layout(offset: Float): Float {
            this.offset = offset
            rect.set(bounds.left,
                    0f,
                    bounds.left + offset + (bounds.width() * fraction),
                    bounds.height())
            return rect.right - bounds.left
        }

        internal fun setPercentage(percentage: Int) {
            if (percentage < 0 || percentage > 100) {
                throw IllegalArgumentException("Invalid percentage")
            }
            this.percentage = percentage
            label = "$percentage%"
            // Caches the label size for the fit test and for positioning in draw.
            textPaint.getTextBounds(label, 0, label.length, textBounds)
        }
    }

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        if (!isInEditMode) {
            // The hardware layer is skipped in the layout editor preview.
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
        context.resources.displayMetrics.also {
            var colorBlue = COLOR_BLUE
            var colorOrange = COLOR_ORANGE
            var colorRed = COLOR_RED
            var colorGray = COLOR_GRAY
            var colorWhite = COLOR_WHITE
            var textSize = it.scaledDensity * 5f
            padding = 5f * it.density

            // The defaults above apply when an attribute is absent.
            context.withStyledAttributes(R.styleable.GaugeView, attrs) {
                colorBlue = getColor(R.styleable.GaugeView_gaugeSuccessColor, colorBlue)
                colorOrange = getColor(R.styleable.GaugeView_gaugeProblemColor, colorOrange)
                colorRed = getColor(R.styleable.GaugeView_gaugeBlankColor, colorRed)
                colorGray = getColor(R.styleable.GaugeView_gaugeDamagedColor, colorGray)

                textSize = getDimension(R.styleable.GaugeView_gaugeTextSize, textSize)
                colorWhite = getColor(R.styleable.GaugeView_gaugeTextColor, colorWhite)
                padding = getDimension(R.styleable.GaugeView_gaugePadding, padding)
            }

            textPaint.apply {
                color = colorWhite
                textAlign = Paint.Align.LEFT
                setTextSize(textSize)
            }

            // This order fixes which color each index of the fraction arrays gets.
            segments.addAll(arrayOf(Segment(colorRed),
                    Segment(colorOrange),
                    Segment(colorGray),
                    Segment(colorBlue)))
        }
    }

    /**
     * Each fraction is truncated to a whole percentage, then the shortfall from 100 is handed out
     * one point at a time to the largest truncated remainders. For 0.333, 0.333 and 0.334,
     * truncation gives 33 each, the shortfall is 1, and 0.334 becomes 34. Throws if the shortfall
     * is negative or exceeds the count, which happens when the inputs are far from summing to 1.
     */
    private fun roundPercentages(vararg fractions: Float): IntArray {
        val ints = Array(fractions.size) { IntArray(2) }
        // Convert fractions to whole percentages
        var intSum = 0
        var i = 0
        for (fraction in fractions) {
            val percentage = (fraction * 100).toInt()
            intSum += percentage
            ints[i] = intArrayOf(i, percentage)
            i++
        }

        // Make sure everything adds up to 100
        var cumIntDiff = 100 - intSum
        if (cumIntDiff < 0 || cumIntDiff > fractions.size) {
            throw RuntimeException("Cumulative int difference ($cumIntDiff) is not within valid threshold")
        }

        Arrays.sort(ints, FractionComparator(fractions))

        // All fractions were truncated to whole ints. The cumulative int difference
        // tells us how many of them to bump up by one, largest fractions first
        val rounded = IntArray(fractions.size)
        for (entry in ints) {
            var percentage = entry[1]
            // Entries at 99 or above are not bumped, so the remaining shortfall passes to the next
            // entry in remainder order.
            if (cumIntDiff > 0 && percentage < 99) {
                percentage++
                cumIntDiff--
            }

            // entry[0] holds the original index, which undoes the sort.
            rounded[entry[0]] = percentage
        }

        return rounded
    }

    private fun layoutSegments() {
        // Laid out last to first; each rect reaches past the previous one,
        // so drawing in list order leaves the smaller ones on top
        var offset = 0f
        // Reversed order lays out success first from offset 0 and blank last, so blank's rect
        // spans the whole filled share.
        segments.reversed().forEach {
            offset = it.layout(offset)
        }
    }

    fun animateTo(duration: Long, success: Float, problem: Float,
                  blank: Float, damaged: Float) {

        var vSuccess = Math.max(0f, success)
        var vProblem = Math.max(0f, problem)
        var vBlank = Math.max(0f, blank)
        var vDamaged = Math.max(0f, damaged)

        vSuccess = Math.min(vSuccess, 1f)
        // Success is capped at 1, then problem, blank and damaged are trimmed so the running sum
        // never exceeds 1.
        if (vSuccess + vProblem > 1) {
            vProblem = 1f - vSuccess
        }
        if (vBlank + vSuccess + vProblem > 1) {
            vBlank = 1f - (vSuccess + vProblem)
        }
        if (vDamaged + vBlank + vSuccess + vProblem > 1) {
            vDamaged = 1f - (vBlank + vSuccess + vProblem)
        }

        // Unfilled remainder; it takes part in rounding so the percentages total 100, but it gets
        // no segment.
        val delta = 1f - (vSuccess + vProblem + vDamaged + vBlank)

        val percentages = roundPercentages(
                vBlank, vProblem, vDamaged, vSuccess, delta)

        val newFractions = floatArrayOf(vBlank, vProblem, vDamaged, vSuccess)
        for ((i, segment) in segments.withIndex()) {
            // Labels jump to their targets at once; only the bar widths animate.
            segment.setPercentage(percentages[i])
        }

        // Cancelling first stops the old update listener. The new animator then starts from
        // whatever fractions the cancelled one left behind.
        animator?.cancel()
        animator = createAnimator(*newFractions.copyOf(4)).apply {
            setDuration(duration)
            // Overshoot lets the fractions briefly pass their targets before settling.
            setInterpolator(OvershootInterpolator())
            addListener(listener)
        }
        animator?.start()
    }

    /**
     * Uses the same clamping and rounding as animateTo, but applies the fractions immediately and
     * cancels any running animation so it cannot overwrite them.
     */
    fun setValues(success: Float, problem: Float, blank: Float, damaged: Float) {
        var vSuccess = Math.max(0f, success)
        var vProblem = Math.max(0f, problem)
        var vBlank = Math.max(0f, blank)
        var vDamaged = Math.max(0f, damaged)

        vSuccess = Math.min(vSuccess, 1f)
        if (vSuccess + vProblem > 1) {
            vProblem = 1f - vSuccess
        }
        if (vBlank + vSuccess + vProblem > 1) {
            vBlank = 1f - (vSuccess + vProblem)
        }
        if (vDamaged + vBlank + vSuccess + vProblem > 1) {
            vDamaged = 1f - (vBlank + vSuccess + vProblem)
        }

        val delta = 1f - (vSuccess + vProblem + vDamaged + vBlank)

        val percentages = roundPercentages(vBlank, vProblem, vDamaged, vSuccess, delta)
        val newFractions = floatArrayOf(vBlank, vProblem, vDamaged, vSuccess)
        animator?.cancel()
        for ((i, segment) in segments.withIndex()) {
            segment.setPercentage(percentages[i])
            segment.fraction = newFractions[i]
        }
        layoutSegments()
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Clipping keeps overshooting rects and labels inside the padded area.
        canvas.clipRect(bounds)
        segments.forEach { it.draw(canvas) }
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(
                paddingLeft.toFloat(),
                paddingTop.toFloat(),
                (w - paddingRight).toFloat(),
                (h - paddingBottom).toFloat())
        // The rects are sized from bounds, so they must be laid out again whenever bounds change.
        layoutSegments()
    }

    internal var animator: Animator? = null

    /**
     * Captures the current fractions as the start and moves each segment linearly toward
     * toFractions as the animated value goes from 0 to 1. Interpolator values above 1 push the
     * fractions past their targets. Exactly one target is needed per segment.
     */
    private fun createAnimator(vararg toFractions: Float): Animator {
        if (toFractions.size != segments.size) {
            throw IllegalArgumentException("Invalid fraction count")
        }
        val fromFractions = FloatArray(segments.size)
        for (i in segments.indices) {
            fromFractions[i] = segments[i].fraction
        }
        return ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                segments.forEachIndexed { index, s ->
                    s.fraction = fromFractions[index] + value * (toFractions[index] - fromFractions[index])
                }
                layoutSegments()
                ViewCompat.postInvalidateOnAnimation(this@GaugeView)
            }
        }
    }

    companion object {
        private val COLOR_BLUE = Color.parseColor("#438cca")
        private val COLOR_ORANGE = Color.parseColor("#fbaf5c")
        private val COLOR_RED = Color.parseColor("#ed1c24")
        private val COLOR_GRAY = Color.parseColor("#777777")
        private val COLOR_WHITE = Color.parseColor("#ffffff")
    }
}

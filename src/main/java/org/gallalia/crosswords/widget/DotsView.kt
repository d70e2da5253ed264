/*
 * A horizontal row of equal dots, drawn centred in the view, where the dot at the selected index
 * uses a second paint, as in a page indicator. The count, diameter and spacing setters each
 * request a layout and place the dot area again when the value changes. onSizeChanged sets the
 * padded content bounds, placeDots derives the dot area from them, and onDraw walks the row from
 * left to right. Colours, fill styles, stroke width and sizes come from the layout attributes,
 * with dp-based defaults.
 */
package org.gallalia.crosswords.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import android.view.View
import androidx.core.view.ViewCompat
import org.gallalia.crosswords.R
import ui.dialog.withStyledAttributes

class DotsView(context: Context, attrs: AttributeSet) : SurfaceView(context, attrs) {
    private val clipBounds = RectF()
    private val contentBounds = RectF()
    private val dotsArea = RectF()
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var diameterValue = 0f
    private var paddingValue = 0f

    var dotCount: Int = 0
        set(count) {
            // Only a real change in the count triggers a new layout; the dot area is placed
            // again now, as the size may stay the same.
            if (field != count) {
                field = count
                requestLayout()
                placeDots()
            }
        }

    var dotDiameter: Float
        get() = diameterValue
        set(diameter) {
            if (diameterValue != diameter) {
                diameterValue = diameter
                requestLayout()
                placeDots()
            }
        }

    var dotPadding: Float
        get() = paddingValue
        set(spacing) {
            if (paddingValue != spacing) {
                paddingValue = spacing
                requestLayout()
                placeDots()
            }
        }

    /**
     * -1 matches no index, so every dot is drawn with dotPaint. Changing it only redraws, as sizes
     * do not change.
     */
    var selected = -1
        set(value) {
            if (field != value) {
                field = value
                ViewCompat.postInvalidateOnAnimation(this)
            }
        }

    init {
        initAttributes(context, attrs)
    }

    override fun onDraw(canvas: Canvas) {
        // Zero or one dot draws nothing.
        if (dotCount < 2) {
            return
        }

        canvas.save()
        canvas.clipRect(clipBounds)

        val radius = dotDiameter / 2

        // Dot i is centred at left + radius + i × (diameter + padding). With 3 dots, a 10 px
        // diameter and 5 px padding, the centres lie at 5, 20 and 35 from the left, in a row 40 px
        // wide.
        var currX = dotsArea.left + radius
        val currY = dotsArea.top + radius
        for (i in 0..dotCount - 1) {
            canvas.drawCircle(currX, currY, radius,
                    if (i == selected) selectedPaint else dotPaint)
            currX += dotDiameter + dotPadding
        }

        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = dotCount * dotDiameter + (dotCount - 1) * dotPadding
        val hPadding = paddingLeft + paddingRight
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        // Unlike DateDropdown, the minimum width is applied before the mode, so AT_MOST can still
        // shrink the result below it.
        var desW = (desiredWidth.toInt() + hPadding).coerceAtLeast(minimumWidth)
        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        width = when (mode) {
            View.MeasureSpec.AT_MOST -> Math.min(desW, width)
            View.MeasureSpec.EXACTLY -> width
            else -> desW
        }

        val vPadding = paddingTop + paddingBottom
        var height = View.MeasureSpec.getSize(heightMeasureSpec)
        var desH = (dotDiameter.toInt() + vPadding).coerceAtLeast(minimumHeight)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        height = when (heightMode) {
            View.MeasureSpec.AT_MOST -> Math.min(desH, height)
            View.MeasureSpec.EXACTLY -> height
            else -> desH
        }

        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        clipBounds.set(0f, 0f, w.toFloat(), h.toFloat())
        contentBounds.set(paddingLeft.toFloat(), paddingTop.toFloat(),
                (w - paddingRight).toFloat(), (h - paddingBottom).toFloat())

        placeDots()
    }

    private fun placeDots() {
        Log.d(TAG, "Commencing femputations...")

        // Same width formula as onMeasure: n dots and n-1 gaps between them.
        val desiredWidth = dotCount * dotDiameter + (dotCount - 1) * dotPadding
        dotsArea.set(0f, 0f, desiredWidth, dotDiameter)
        dotsArea.inset(contentBounds.left + (contentBounds.width() - dotsArea.width()) / 2, contentBounds.top)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {
        if (!isInEditMode) {
            // Hardware layer when running on a device; the editor preview skips it.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        val dm = context.resources.displayMetrics
        paddingValue = 5 * dm.density
        diameterValue = 5 * dm.density

        var strokeWidth = 1 * dm.density
        var selectedColor = DEFAULT_SELECTED_COLOR
        var dotColor = DEFAULT_DOT_COLOR
        var selectedFill = true
        var dotFill = false

        context.withStyledAttributes(R.styleable.DotsView, attrs) {
            // Defaults are truncated to whole pixels first. With density 1.5 the 7.5 px default
            // becomes 7 px when the attribute is absent.
            diameterValue = getDimensionPixelSize(R.styleable.DotsView_dotDiameter, diameterValue.toInt()).toFloat()
            paddingValue = getDimensionPixelSize(R.styleable.DotsView_dotPadding, paddingValue.toInt()).toFloat()
            strokeWidth = getDimensionPixelSize(R.styleable.DotsView_dotStrokeWidth, strokeWidth.toInt()).toFloat()
            selectedColor = getColor(R.styleable.DotsView_selectedDotColor, selectedColor)
            dotColor = getColor(R.styleable.DotsView_dotColor, dotColor)
            selectedFill = getBoolean(R.styleable.DotsView_selectedDotFill, selectedFill)
            dotFill = getBoolean(R.styleable.DotsView_dotFill, dotFill)
        }

        dotPaint.color = dotColor
        // An unfilled dot is drawn as a ring whose width is the stroke width; a filled dot gets
        // both fill and stroke.
        dotPaint.style = if (dotFill) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        dotPaint.strokeWidth = strokeWidth
        selectedPaint.color = selectedColor
        selectedPaint.style = if (selectedFill) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        selectedPaint.strokeWidth = strokeWidth

        // SurfaceView skips onDraw by default, so without this call no dots would be drawn.
        setWillNotDraw(false)
    }

    companion object {
        private val TAG = DotsView::class.java.simpleName
        private val DEFAULT_SELECTED_COLOR = Color.parseColor("#80ffffff")
        private val DEFAULT_DOT_COLOR = Color.parseColor("#80ffffff")
    }
}

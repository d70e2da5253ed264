/*
 * A single-line date field that draws the formatted date with a drop-down arrow at its right and
 * opens a DatePicker popup when clicked. The date lives in one Calendar; the date setter, the
 * picker's change listener and state restore all go through updateDateText, which reformats
 * dateText and can request a layout. onMeasure sizes the view from dateText and the arrow,
 * onSizeChanged sets the padded content bounds, onLayout places the arrow and text inside them,
 * and onDraw paints both. The popup is built once on first click, reused after that, and released
 * when the view leaves the window.
 */
package org.gallalia.crosswords.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import org.gallalia.crosswords.R
import org.gallalia.crosswords.kext.now
import app.date.normalize
import ui.dialog.withStyledAttributes
import app.text.ext.parseColor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Dimensions from attributes are in pixels; the defaults are scaled from sp and dp through the
 * display metrics.
 */
class DateDropdown constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var iconPadding: Float = 0f
    /**
     * Reading gives the calendar's current millis; writing reformats the text and requests a
     * layout, as the new text may have a different width.
     */
    var date: Long
        get() = calendar.timeInMillis
        set(timeInMillis) = updateDateText(timeInMillis, true)
    /**
     * Horizontal shift passed to showAsDropDown, set in createPopup to minus half the popup's
     * measured width.
     */
    private var popupOffsetX: Float = 0f
    private val clipBounds = RectF()
    private val contentBounds = RectF()
    private val textBounds = Rect()
    private val textRect = RectF()
    /**
     * Width and height of dateText as measured in onMeasure, read by onLayout to size textRect.
     */
    private val textExtent = PointF()
    private val textPaint: Paint
    /**
     * Band in popup coordinates, touchHeight tall and centred vertically, in which a single tap
     * dismisses the popup.
     */
    private val touchArea = RectF()
    private val upDrawable: Drawable?
    private val gestureDetector: GestureDetector
    private var dateText: String? = null
    private var dateFormat: SimpleDateFormat
    private var calendar: Calendar
    private var popupWindow: PopupWindow? = null
    private var datePicker: DatePicker? = null
    private val touchHeight: Float
    /**
     * DatePicker months are zero-based and are passed straight to Calendar, which uses the same
     * scheme. The fields that are not set keep the current time of day before updateDateText
     * normalizes the calendar.
     */
    private val dateChangedListener = DatePicker.OnDateChangedListener { _, year, month, dayOfMonth ->
        val cal = Calendar.getInstance()
        cal.set(year, month, dayOfMonth)
        date = cal.timeInMillis
        ViewCompat.postInvalidateOnAnimation(this)
    }

    init {
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        if (!isInEditMode) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        var textColor = DEFAULT_TEXT_COLOR
        val dm = context.resources.displayMetrics
        var textSize = 14f * dm.scaledDensity
        iconPadding = 8 * dm.density
        // Used unless the layout sets dateDropdownFormat; it is always formatted with Locale.US.
        var dateFmt = "EEEE MMMM d, yyyy"
        context.withStyledAttributes(R.styleable.DateDropdown, attrs) {
            textSize = getDimension(R.styleable.DateDropdown_dateDropdownTextSize, textSize)
            textColor = getColor(R.styleable.DateDropdown_dateDropdownTextColor, textColor)
            iconPadding = getDimension(R.styleable.DateDropdown_dateDropdownIconPadding, iconPadding)
            dateFmt = getString(R.styleable.DateDropdown_dateDropdownFormat) ?: dateFmt
        }

        // A selectable-item background is only applied when the layout gives attributes and sets
        // no background of its own.
        if (attrs != null) {
            applyBackgroundAttrs(context, attrs)
        }

        calendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat(dateFmt, Locale.US)
        gestureDetector = GestureDetector(context, GestureListener())
        touchHeight = 48f * dm.scaledDensity
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textSize = textSize
        upDrawable = ContextCompat.getDrawable(context, R.drawable.ic_arrow_drop_down)
        // No layout is requested here because the first measure pass reads dateText anyway.
        updateDateText(now(), false)

        setOnClickListener { showPopup() }
    }

    /**
     * Also clears datePicker so that the next showPopup inflates a fresh popup.
     */
    private fun dismissPopup() {
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }
        popupWindow = null
        datePicker = null
    }

    /**
     * createPopup must run first, as it creates datePicker and popupWindow and sets popupOffsetX.
     * init also re-attaches the listener and moves the picker to the stored date each time.
     */
    private fun showPopup() {
        createPopup()

        datePicker!!.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                dateChangedListener)

        // Anchored below this view. With a 300 px wide popup, the offset is -150, so the popup
        // starts 150 px left of this view's left edge.
        popupWindow!!.showAsDropDown(this, popupOffsetX.toInt(), 0)
    }

    private fun applyBackgroundAttrs(context: Context, attrs: AttributeSet) {
        val bgAttrs = intArrayOf(android.R.attr.background, android.R.attr.selectableItemBackground)
        context.withStyledAttributes(bgAttrs, attrs) {
            // Index 0 is android.R.attr.background and index 1 is selectableItemBackground, in the
            // order of bgAttrs.
            if (getDrawable(0) == null) {
                background = getDrawable(1)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun createPopup() {
        // Once built, the popup and picker are kept. A tap dismissal only hides them, and they are
        // only released through dismissPopup.
        if (popupWindow != null) {
            return
        }

        val res = context.resources
        val inflater = LayoutInflater.from(context)
        val contentView = inflater.inflate(R.layout.popup_datepicker, null, false)

        datePicker = contentView.findViewById(R.id.date_picker)
        datePicker!!.descendantFocusability = DatePicker.FOCUS_BLOCK_DESCENDANTS

        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val viewHeight = contentView.measuredHeight.toFloat()
        val viewWidth = contentView.measuredWidth.toFloat()

        // Example: a 400 px tall popup with a 144 px touch height gives yOff 128, so the band
        // spans y 128 to 272.
        val yOff = (viewHeight - touchHeight) / 2

        popupOffsetX = -viewWidth / 2
        touchArea.set(0f, yOff, viewWidth, yOff + touchHeight)

        popupWindow = PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true)
        popupWindow!!.animationStyle = R.style.PopupAnimation
        // The gesture detector sees every touch, and returning false lets the popup handle the
        // event as usual.
        popupWindow!!.setTouchInterceptor { _, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)
            false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow!!.elevation = res.getDimensionPixelSize(R.dimen.popup_elevation).toFloat()
        } else {
            popupWindow!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popup))
        }
    }

    /**
     * Every date change goes through here, so dateText always matches the calendar.
     */
    private fun updateDateText(millis: Long, layout: Boolean) {
        calendar.timeInMillis = millis
        calendar.normalize()
        dateText = dateFormat.format(calendar.timeInMillis)

        if (layout) {
            requestLayout()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        dismissPopup()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.clipRect(clipBounds)
        if (dateText != null) {
            // The baseline sits one descent above the bottom of textRect, so descenders stay
            // inside the box.
            canvas.drawText(dateText!!, textRect.left, textRect.bottom - textPaint.descent(), textPaint)
        }
        if (upDrawable != null) {
            upDrawable.draw(canvas)
        }
        canvas.restore()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Arrow drawable
        val drawableWidth = upDrawable!!.intrinsicWidth
        val drawableHeight = upDrawable.intrinsicHeight

        val drawableRight = contentBounds.right
        val drawableTop = contentBounds.top
        upDrawable.setBounds(drawableRight.toInt() - drawableWidth, drawableTop.toInt(),
                drawableRight.toInt(), drawableTop.toInt() + drawableHeight)

        // Text
        val textLeft = contentBounds.left
        val textTop = contentBounds.top
        textRect.set(textLeft, textTop,
                textLeft + textExtent.x,
                textTop + textExtent.y)
        // Centers the text box vertically in the content area. drawText then puts the baseline one
        // descent above its bottom edge.
        textRect.offset(0f, (contentBounds.height() - textRect.height()) / 2)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var textWidth = 0f
        var textHeight = 0f

        if (dateText != null) {
            textWidth = textPaint.measureText(dateText)
            // The text height comes from the bounds of a capital letter plus the descent, not from
            // the full font metrics, so it stays the same whatever date is shown.
            textPaint.getTextBounds("A", 0, 1, textBounds)
            textHeight = textPaint.descent() + textBounds.height()
        }

        textExtent.set(textWidth, textHeight)

        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val hPadding = paddingLeft + paddingRight
        val vPadding = paddingTop + paddingBottom

        var desW = textWidth.toInt() + hPadding
        var desH = textHeight.toInt() + vPadding

        if (upDrawable != null) {
            desW += (iconPadding + upDrawable.intrinsicWidth).toInt()
            desH = Math.max(desH, upDrawable.intrinsicHeight + vPadding)
        }

        // Example: text 120 px, padding 8+8, icon padding 12 and a 36 px icon give desW
        // 120+16+12+36 = 184. AT_MOST 150 yields 150, EXACTLY keeps the given size, and
        // UNSPECIFIED yields at least the minimum width.
        widthSize = when (widthMode) {
            View.MeasureSpec.AT_MOST -> Math.min(desW, widthSize)
            View.MeasureSpec.EXACTLY -> widthSize
            else -> Math.max(desW, minimumWidth) // UNSPECIFIED
        }

        heightSize = when (heightMode) {
            View.MeasureSpec.AT_MOST -> Math.min(desH, heightSize)
            View.MeasureSpec.EXACTLY -> heightSize
            else -> Math.max(desH, minimumHeight) // UNSPECIFIED
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // States this view did not write are passed to View unchanged.
        if (state !is DateSavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)
        // Goes through the date setter, so the text is reformatted and a layout is requested.
        date = state.savedDate
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val ss = DateSavedState(superState!!)
        ss.savedDate = calendar.timeInMillis

        return ss
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Drawing is clipped to the whole view, while content is laid out inside the padding.
        clipBounds.set(0f, 0f, w.toFloat(), h.toFloat())
        contentBounds.set(paddingLeft.toFloat(), paddingTop.toFloat(),
                (w - paddingRight).toFloat(),
                (h - paddingBottom).toFloat())
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (popupWindow != null) {
                // Only taps inside touchArea dismiss the popup. Other taps fall through to the
                // picker.
                if (touchArea.contains(e.x, e.y)) {
                    Log.v(TAG, String.format("(%.02f,%.02f) inside %s", e.x, e.y, touchArea))
                    popupWindow!!.dismiss()
                }
                return super.onSingleTapUp(e)
            }
            return false
        }
    }

    /**
     * Carries the calendar millis across configuration changes next to View's own saved state.
     */
    private class DateSavedState : View.BaseSavedState {
        var savedDate: Long = 0

        internal constructor(superState: Parcelable) : super(superState)

        /**
         * Reads the fields in the order writeToParcel writes them: the base state first, then the
         * long.
         */
        private constructor(source: Parcel) : super(source) {
            savedDate = source.readLong()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeLong(savedDate)
        }

        companion object CREATOR : Parcelable.Creator<DateSavedState> {
            override fun createFromParcel(source: Parcel): DateSavedState {
                return DateSavedState(source)
            }

            override fun newArray(size: Int): Array<DateSavedState?> {
                return arrayOfNulls<DateSavedState>(size)
            }
        }
    }

    companion object {
        private val TAG = DateDropdown::class.java.simpleName
        private val DEFAULT_TEXT_COLOR = "#000000".parseColor()
    }
}

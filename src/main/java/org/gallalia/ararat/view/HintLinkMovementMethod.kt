package org.gallalia.ararat.view

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import org.gallalia.ararat.core.Crossword

/**
 * Link movement method for hint text: links made by [linkifyHint] call the listener instead of
 * opening a URL.
 */
class HintLinkMovementMethod : LinkMovementMethod() {
    interface OnLinkClickListener {
        fun onWordHint(direction: Int, number: Int)
        fun onWordDetails(direction: Int, number: Int)
    }

    private var listener: OnLinkClickListener? = null

    fun setOnLinkClickListener(listener: OnLinkClickListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        // Only the release is handled, so a word link fires once per tap. Other events, and taps
        // that miss a word link, fall through to the default handling.
        if (event.action == MotionEvent.ACTION_UP) {
            val layout = widget.layout
            if (layout != null) {
                // Removes the padding and adds the scroll so the touch point is in layout
                // coordinates. The offset then matches the text even when the view is scrolled.
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                // An empty range returns every span that covers the offset. Only URLs matching
                // LINK count, so other links still open normally.
                val match = buffer.getSpans(offset, offset, URLSpan::class.java)
                        .asSequence().mapNotNull { LINK.matchEntire(it.url) }.firstOrNull()
                if (match != null) {
                    val (kind, direction, number) = match.destructured
                    if (kind == KIND_DETAILS) {
                        listener?.onWordDetails(direction.toInt(), number.toInt())
                    } else {
                        listener?.onWordHint(direction.toInt(), number.toInt())
                    }
                    // Returning without calling super keeps the word: URL from being opened.
                    return true
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        private const val KIND_HINT = "hint"
        private const val KIND_DETAILS = "details"
        /**
         * Must match the hrefs built in linkifyHint.
         */
        private val LINK = Regex("word:($KIND_HINT|$KIND_DETAILS)/(\\d+)/(\\d+)")
        // "12-Across", "12 Down", "12Across"
        private val REFERENCE = Regex("\\b(\\d+)[- ]?(across|down)\\b", RegexOption.IGNORE_CASE)

        /**
         * Turns each reference to a word of [crossword] in [text] into a link (HTML anchor):
         * the word's own label links to its details, any other word to its hint. References to
         * words the crossword does not have stay plain.
         */
        @JvmStatic
        fun linkifyHint(word: Crossword.Word, text: String, crossword: Crossword): String =
                REFERENCE.replace(text) { match ->
                    val number = match.groupValues[1].toInt()
                    // 0 is Across and 1 is Down, the same encoding compared with word.direction
                    // and passed to wordAt.
                    val direction = if (match.groupValues[2].equals("across", true)) 0 else 1
                    when {
                        direction == word.direction && number == word.number ->
                            "<a href=\"word:$KIND_DETAILS/$direction/$number\">${match.value}</a>"
                        crossword.wordAt(direction, number) != null ->
                            "<a href=\"word:$KIND_HINT/$direction/$number\">${match.value}</a>"
                        else -> match.value
                    }
                }
    }
}

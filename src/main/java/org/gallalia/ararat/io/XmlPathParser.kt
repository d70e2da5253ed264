/*
 * Streams an XML document through a relaxed, non-namespace-aware pull parser and hands each start
 * tag and text node to subclass hooks, along with the path of element names from the root. A stack
 * of open element names is pushed on each start tag and popped on each end tag. Each callback gets
 * a new XmlPath that wraps that live stack, not a copy. Matching consumes the path from the front,
 * so successive matchesPrefix calls on one XmlPath descend level by level.
 */
package org.gallalia.ararat.io

import java.io.IOException
import java.io.InputStream
import java.util.Stack
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

abstract class XmlPathParser {
    class XmlPath(private val elements: List<String>) {
        /**
         * Count of leading elements already consumed by successful matchesPrefix calls; a failed
         * match leaves it unchanged.
         */
        private var offset = 0

        fun isComplete() = matchesExactly()

        /**
         * True only if the pattern covers every remaining element, e.g. with /a/b remaining,
         * ("a","b") matches but ("a") does not; with no arguments (isComplete) it is true once
         * everything is consumed.
         */
        fun matchesExactly(vararg value: String) =
                value.size == elements.size - offset && matchesPrefix(*value)

        fun matchesPrefix(vararg value: String): Boolean {
            val valueList = value.toList()
            // A pattern longer than the unconsumed part of the path can never match.
            if (valueList.size > elements.size - offset) {
                return false
            }
            for ((i, entry) in valueList.withIndex()) {
                // Pattern positions are relative to the current offset, not to the root.
                val check = elements[i + offset]
                // An entry ending in "*" matches any element containing the text before it;
                // "?" matches any element
                if (entry.endsWith("*")) {
                    // Uses contains, not startsWith, so "clue*" also matches an element such as
                    // "myclues".
                    if (!check.contains(entry.substring(0, entry.length - 1))) {
                        return false
                    }
                } else if (check != entry && "?" != entry) {
                    return false
                }
            }
            // Advance only after every entry matched, so a partial match consumes nothing.
            offset += valueList.size
            return true
        }

        /**
         * Renders only the unconsumed part, e.g. [puzzle, clues, clue] at offset 1 gives
         * "/clues/clue".
         */
        override fun toString() = elements.slice(offset..elements.lastIndex).joinToString("/", "/")
    }

    private val path = Stack<String>()

    @Throws(IOException::class, XmlPullParserException::class)
    protected fun parse(inputStream: InputStream) {
        // Clear the stack so names left by an earlier parse that threw midway do not prefix the
        // new paths.
        path.clear()

        with(XmlPullParserFactory.newInstance().also {
            it.isNamespaceAware = false
        }.newPullParser()) {
            setInput(inputStream, "UTF-8")
            setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)

            var event = eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        // Pushed before the callback so the path ends with the element being
                        // started.
                        path.push(name)
                        onStartElement(XmlPath(path), this)
                    }
                    // Text is reported under the path of its enclosing element.
                    XmlPullParser.TEXT -> onText(XmlPath(path), text)
                    XmlPullParser.END_TAG -> path.pop()
                }

                event = next()
            }
        }
    }

    protected open fun onStartElement(path: XmlPath, parser: XmlPullParser) {}
    protected open fun onText(path: XmlPath, text: String) {}

    protected fun getAttribute(parser: XmlPullParser, name: String): String? {
        // Null namespace, since the parser is created without namespace awareness.
        return parser.getAttributeValue(null, name)
    }

    protected fun getIntAttribute(parser: XmlPullParser, name: String, defaultValue: Int): Int {
        // A missing or non-numeric attribute, such as "12x", yields defaultValue.
        return getAttribute(parser, name)?.toIntOrNull() ?: defaultValue
    }
}

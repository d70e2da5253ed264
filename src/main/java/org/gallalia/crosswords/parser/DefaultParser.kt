/*
 * Builds a Crossword from a downloaded stream by creating the formatter class chosen through
 * setOption and letting it fill a CrosswordBuilder. The "formatter" option must be set before
 * parse runs, or parse throws UnsupportedOperationException. The "date_source" option decides
 * whether a date set by the formatter may replace the item's date (mode 0, the default) or the
 * item's date always wins (mode 1).
 */
package org.gallalia.crosswords.parser

import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.io.CrosswordFormatter
import org.gallalia.crosswords.service.DownloadItem
import org.gallalia.crosswords.service.Parser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

class DefaultParser : Parser {
    /**
     * Set only by the "formatter" option. Each parse creates a fresh instance from it, so no
     * formatter state carries over between parses.
     */
    private var formatterClass: Class<out CrosswordFormatter>? = null
    // 0: date comes from the formatter, 1: date comes from the locator
    private var dateSourceMode = 0

    @Throws(ClassNotFoundException::class)
    override fun setOption(key: String, value: String?) {
        when (key) {
            "formatter" -> {
                // A null value throws NullPointerException through value!!, and an unknown name
                // throws ClassNotFoundException. The cast is not checked at this point.
                formatterClass = Class.forName(value!!) as Class<out CrosswordFormatter>
            }
            "date_source" -> {
                // Any other value, null included, throws and leaves the previous mode in place.
                dateSourceMode = when (value) {
                    "formatter" -> 0
                    "locator" -> 1
                    else -> throw IllegalArgumentException("Date source '$value' not valid")
                }
            }
            else -> throw IllegalArgumentException("Key $key not supported")
        }
    }

    @Throws(IOException::class, IllegalAccessException::class,
            InstantiationException::class, XmlPullParserException::class)
    override fun parse(item: DownloadItem, inputStream: InputStream,
                       encoding: String?): Crossword {
        val formatterClass = formatterClass
        // newInstance needs an accessible no-argument constructor, and a missing class becomes
        // UnsupportedOperationException.
        val formatter = formatterClass?.newInstance()
                                ?: throw UnsupportedOperationException("Formatter not defined")
        val builder = Crossword.CrosswordBuilder()
        // Setting the date before read makes the item's date the default. In mode 0, a formatter
        // that calls setDate replaces it.
        builder.setDate(item.date)
        if (encoding != null) {
            formatter.setEncoding(encoding)
        }
        formatter.read(builder, inputStream)
        // In mode 1, item.date goes to builder.setDate again after formatter.read, so it comes after any
        // call the formatter made.
        if (dateSourceMode == 1) {
            builder.setDate(item.date) // Override
        }
        return builder.build()
    }
}

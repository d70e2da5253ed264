/*
 * Declares how a downloaded stream becomes a Crossword: options are set first, then parse reads
 * the stream for a given DownloadItem, optionally using a named encoding.
 */
package org.gallalia.crosswords.service

import org.gallalia.ararat.core.Crossword
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

interface Parser {
    @Throws(ClassNotFoundException::class)
    fun setOption(key: String, value: String?)

    @Throws(IOException::class, IllegalAccessException::class,
            InstantiationException::class, XmlPullParserException::class)
    /**
     * encoding defaults to null. In DefaultParser, null skips the formatter.setEncoding call.
     */
    fun parse(item: DownloadItem, inputStream: InputStream, encoding: String? = null): Crossword
}

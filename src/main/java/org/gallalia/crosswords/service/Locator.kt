/*
 * Declares the contract for download sources: they are configured by string options, then given a
 * mutable collection of DownloadItem entries to fetch into, and may fail with I/O, parse or cipher
 * errors.
 */
package org.gallalia.crosswords.service

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import javax.crypto.NoSuchPaddingException

interface Locator {
    fun setOption(key: String, value: String?)

    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            NoSuchAlgorithmException::class, ParseException::class, NoSuchPaddingException::class)
    fun fetch(items: MutableCollection<DownloadItem>)
}

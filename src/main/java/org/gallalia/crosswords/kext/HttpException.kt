/*
 * Unchecked exception carrying the underlying failure and its HTTP status code.
 */
package org.gallalia.crosswords.kext

class HttpException(cause: Throwable, val statusCode: Int)
    : RuntimeException("HttpException", cause)

package org.gallalia.ararat.io

/** Thrown when data is not in the expected format. */
class FormatException(message: String) : Exception(message)

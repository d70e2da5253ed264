/*
 * Builds the Locator and Parser that a Provider names. It loads the class from the class name the
 * provider stores, creates it through its no-argument constructor, then hands each stored
 * key/value pair to setOption. The public functions only forward to the private ones, and
 * class-loading or creation errors reach the caller.
 */
package org.gallalia.crosswords.service

import org.gallalia.crosswords.objects.Provider

@Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
fun createLocator(provider: Provider) = instantiateLocator(provider)

@Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
fun createParser(provider: Provider) = instantiateParser(provider)


@Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
private fun instantiateLocator(provider: Provider): Locator {
    // The !! throws NullPointerException when the provider holds no locator class name; the same
    // holds for the parser name below.
    val locator = (Class.forName(provider.locator!!) as Class<Locator>).newInstance()
    provider.locatorArgs.forEach { (key, value) -> locator.setOption(key, value) }
    return locator
}


@Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
private fun instantiateParser(provider: Provider): Parser {
    val parser = (Class.forName(provider.parser!!) as Class<Parser>).newInstance()
    provider.parserArgs.forEach { (key, value) -> parser.setOption(key, value) }
    return parser
}

/*
 * Upper-cases text in the default locale and passes null through unchanged.
 */
@file:JvmName("StringUtils")

package org.gallalia.ararat.view

private fun toUpperCaseOrNull(text: String?): String? = text?.toUpperCase()

fun upperCase(text: String?) = toUpperCaseOrNull(text)

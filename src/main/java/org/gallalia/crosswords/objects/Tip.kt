/*
 * One tip with a title, a description, and an optional video and frame.
 */
package org.gallalia.crosswords.objects

data class Tip(
    val id: Long = 0,
    val title: String? = null,
    val description: String? = null,
    val video: String? = null,
    val frame: String? = null
)

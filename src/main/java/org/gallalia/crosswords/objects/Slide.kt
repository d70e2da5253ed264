/*
 * Content of one slide: its colours, image and text.
 */
package org.gallalia.crosswords.objects

data class Slide(
    val bgColor: String? = null,
    val textColor: String? = null,
    val imageResource: String? = null,
    val title: String? = null,
    val text: String? = null,
    var imageResId: Int = 0
)

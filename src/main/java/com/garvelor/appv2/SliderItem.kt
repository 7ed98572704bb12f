/*
 * Holds one slider entry: an image URL, a click flag and a web URL.
 */
package com.garvelor.appv2

data class SliderItem(
    val imageUrl: String = "",
    val clickable: Boolean = false,
    val webUrl: String = ""
)

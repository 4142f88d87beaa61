/*
 * Holds one gallery entry from the image endpoints; its url is appended to the home_api base
 * string.
 */
package com.brarolia.swipegallery.model

data class Image(
        val id: Long = 0,
        val name: String = "",
        val url: String = "",
        val category: String = "",
        val lang: String = "",
        val approve: Long = 0,
        val added: String = "",
        val tag: String = ""
)

/*
 * Holds the reply to DataAPI.addLike, whose single field arrives as text.
 */
package com.brarolia.swipegallery.model

data class Like(val like: String = "")

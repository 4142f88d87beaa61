package com.brarolia.swipegallery.ui

/**
 * File-private, so only code in this file sees it.
 */
private val tag = "MainActivity"

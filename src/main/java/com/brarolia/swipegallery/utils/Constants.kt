/*
 * Request codes for MainActivity's child screens, and extra keys for intents.
 */
package com.brarolia.swipegallery.utils

const val SETTINGS_REQUEST_CODE = 2
const val CATEGORY_REQUEST_CODE = 1
const val KEY_WEB_URL = "web_url"
const val KEY_CATEGORY_NAME = "category_name"

/*
 * Reads and writes the swipe method and the swipe duration as strings in the default shared
 * preferences, keyed by string resources. Each access fetches the preferences again, so a value
 * written anywhere is seen at the next read. Writes use apply, which updates memory at once and
 * saves to disk asynchronously.
 */
package com.brarolia.swipegallery.utils

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.preference.PreferenceManager
import com.brarolia.swipegallery.R

class SpUtils constructor(private val context: Context) {
  /*Swipe method*/
  fun saveSwipeMethod(string: String) {
    val editor = sp.edit()
    editor.putString(context.getString(R.string.prefs_swipe_method), string)
    editor.apply()
  }

  val getSwipeMethod: String
    get() {
      // When nothing is stored, the auto-and-manual value is returned.
      return sp.getString(context.getString(R.string.prefs_swipe_method), context.getString(R.string.swipe_method_auto_manual_value))
    }

  private val sp: SharedPreferences
    get() {
      return PreferenceManager.getDefaultSharedPreferences(context)
    }


  /*Swipe duration*/
  val getSwipeDuration: String
    get() {
      // The duration is returned as the stored string, defaulting to the 10-second value.
      // MainActivity parses it as milliseconds.
      return sp.getString(
          context.getString(R.string.prefs_swipe_duration),
          context.getString(R.string.swipe_duration_10_sec_value))
    }

  fun setSwipeDuration(swipeDuration: String) {
    val editor = sp.edit()
    editor.putString(context.getString(R.string.prefs_swipe_duration), swipeDuration)
    editor.apply()
  }

}

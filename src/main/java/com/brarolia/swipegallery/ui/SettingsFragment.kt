/*
 * Shows the general preference screen and keeps each preference's summary equal to its stored
 * value: list preferences show the label of the chosen entry, and the others show the raw value.
 * Summaries are filled once for every top-level preference at creation. After that they are
 * refreshed through the change listener, which is registered in onStart and removed in onDestroy.
 */
package com.brarolia.swipegallery.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import com.brarolia.swipegallery.R

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_general)
        var preference: Preference
        var value: String
        var boolVal: Boolean
        val sharedPreferences = preferenceScreen.sharedPreferences
        // preferenceCount counts only the screen's direct children, so preferences nested in a
        // group are not visited here.
        val count = preferenceScreen.preferenceCount

        for (i in 0 until count) {
            preference = preferenceScreen.getPreference(i)

            if (preference is CheckBoxPreference) {
                // Checkboxes and switches are read as booleans defaulting to false, so a checked
                // box shows the summary "true".
                boolVal = sharedPreferences.getBoolean(preference.key, false)
                setPreferenceSummary(preference, boolVal)
            } else if (preference is SwitchPreference) {
                boolVal = sharedPreferences.getBoolean(preference.key, false)
                setPreferenceSummary(preference, boolVal)
            } else {
                // Every other preference is read as a string defaulting to empty.
                value = sharedPreferences.getString(preference.key, "")
                setPreferenceSummary(preference, value)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // findPreference returns null for keys that are not on this screen, so changes to those
        // keys are skipped.
        val preference = findPreference(key)

        if (null != preference) {
            // Checkbox summaries are not refreshed on change, only set at creation. A switch stores
            // a boolean, which is read as one.
            if (preference is SwitchPreference) {
                setPreferenceSummary(preference, sharedPreferences?.getBoolean(preference.key, false) ?: false)
            } else if (preference !is CheckBoxPreference) {
                val value = sharedPreferences?.getString(preference.key, "") ?: ""
                setPreferenceSummary(preference, value)
            }
        }
    }

    /**
     * For a ListPreference with entries Slow and Fast and values "1" and "2", a stored "2" sets
     * the summary to "Fast". A value found in no entry leaves the summary unchanged. Every other
     * preference shows value.toString().
     */
    private fun setPreferenceSummary(preference: Preference, value: Any) {
        val stringValue = value.toString()

        if (preference is ListPreference) {
            // For list preferences, figure out the label of the selected value
            val prefIndex = preference.findIndexOfValue(stringValue)
            if (prefIndex >= 0) {
                preference.summary = preference.entries[prefIndex]
            }
        } else {
            //For just edit preferences
            preference.summary = stringValue
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered on each start, so summaries follow changes made while the fragment is
        // visible.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed only in onDestroy, so the listener stays registered between a stop and the next
        // start.
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

}

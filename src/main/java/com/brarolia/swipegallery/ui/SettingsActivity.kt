/*
 * Puts one SettingsFragment in the content view, under a titled action bar.
 */
package com.brarolia.swipegallery.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.brarolia.swipegallery.R

/**
 * Shows SettingsFragment. MainActivity starts it for a result and reapplies the swipe settings when
 * it returns.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setTitle(R.string.settings)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commit()
        }
    }
}

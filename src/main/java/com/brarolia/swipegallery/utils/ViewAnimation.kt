/*
 * Fades a view out with its ViewPropertyAnimator and hides it only once the fade has finished.
 */
package com.brarolia.swipegallery.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Stateless helpers, called through the companion.
 */
class ViewAnimation {
    companion object {

        /**
         * Fades the view to transparent, then removes it from the layout.
         */
        fun fadeOut(view: View) {
            view.animate()
                    .alpha(0f)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // GONE after the fade, not before, so the view stays drawn while alpha
                            // falls and only then frees its layout space.
                            view.visibility = View.GONE
                        }
                    })
        }
    }
}

/*
 * Replacement for the card-stack-view library (not served): the enums, listener and animation
 * settings that the app calls. CardStackLayoutManager and CardStackView do the stacking, dragging,
 * swiping and rewinding.
 */
package com.yuyakaido.android.cardstackview

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

enum class Direction {
    Left, Right, Top, Bottom;

    /**
     * Only the HORIZONTAL list is here; the library also has VERTICAL and FREEDOM.
     */
    companion object {
        @JvmField
        val HORIZONTAL = listOf(Left, Right)
    }
}

/**
 * Where the cards behind the top one peek out: None only scales them.
 */
enum class StackFrom {
    /**
     * Only three values; the library also has TopAndLeft, TopAndRight, BottomAndLeft,
     * BottomAndRight, Left and Right.
     */
    None, Top, Bottom
}

/**
 * Has no None value, unlike the library.
 */
enum class SwipeableMethod {
    AutomaticAndManual, Automatic, Manual;

    fun canSwipeAutomatically() = this != Manual

    fun canSwipeManually() = this != Automatic
}

interface CardStackListener {
    fun onCardDragging(direction: Direction, ratio: Float)
    fun onCardSwiped(direction: Direction)
    fun onCardRewound()
    fun onCardCanceled()
    fun onCardAppeared(view: View, position: Int)
    fun onCardDisappeared(view: View, position: Int)
}

class SwipeAnimationSetting(val direction: Direction, val duration: Int, val interpolator: Interpolator) {
    class Builder {
        private var direction = Direction.Right
        private var duration = 200
        private var interpolator: Interpolator = AccelerateInterpolator()

        fun setDirection(direction: Direction) = apply { this.direction = direction }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        fun setInterpolator(interpolator: Interpolator) = apply { this.interpolator = interpolator }
        fun build() = SwipeAnimationSetting(direction, duration, interpolator)
    }
}

class RewindAnimationSetting(val direction: Direction, val duration: Int, val interpolator: Interpolator) {
    class Builder {
        private var direction = Direction.Bottom
        private var duration = 200
        private var interpolator: Interpolator = DecelerateInterpolator()

        fun setDirection(direction: Direction) = apply { this.direction = direction }
        fun setDuration(duration: Int) = apply { this.duration = duration }
        fun setInterpolator(interpolator: Interpolator) = apply { this.interpolator = interpolator }
        fun build() = RewindAnimationSetting(direction, duration, interpolator)
    }
}

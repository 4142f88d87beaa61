/*
 * Replacement for the card-stack-view library (not served): lays out the top cards of the adapter
 * as a stack, drags the top card by hand, swipes it away or springs it back, and rewinds the last
 * swiped card, telling the CardStackListener of each step.
 */
package com.yuyakaido.android.cardstackview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator

class CardStackLayoutManager(private val context: Context, private val listener: CardStackListener) : RecyclerView.LayoutManager() {

    var topPosition = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var stackFrom = StackFrom.None
    private var visibleCount = 3
    private var translationInterval = 8.0f
    private var scaleInterval = 0.95f
    private var swipeThreshold = 0.3f
    private var maxDegree = 20.0f
    private var directions = Direction.HORIZONTAL
    private var canScrollHorizontal = true
    private var canScrollVertical = true
    private var swipeableMethod = SwipeableMethod.AutomaticAndManual
    private var swipeAnimationSetting = SwipeAnimationSetting.Builder().build()
    private var rewindAnimationSetting = RewindAnimationSetting.Builder().build()

    /** Offset of the top card from its place, by a drag or an animation. */
    private var dx = 0f
    private var dy = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null
    private var pendingRewind = false
    private var appearedPosition = -1

    fun setStackFrom(stackFrom: StackFrom) { this.stackFrom = stackFrom }
    /**
     * Takes any count, unlike the library, which throws IllegalArgumentException for a count below
     * 1.
     */
    fun setVisibleCount(visibleCount: Int) { this.visibleCount = visibleCount }
    /**
     * Takes any value, unlike the library, which throws IllegalArgumentException for a negative
     * interval.
     */
    fun setTranslationInterval(translationInterval: Float) { this.translationInterval = translationInterval }
    /**
     * Takes any value, unlike the library, which throws IllegalArgumentException for a negative
     * interval.
     */
    fun setScaleInterval(scaleInterval: Float) { this.scaleInterval = scaleInterval }
    /**
     * Takes any value, unlike the library, which throws IllegalArgumentException for a threshold
     * outside 0 to 1.
     */
    fun setSwipeThreshold(swipeThreshold: Float) { this.swipeThreshold = swipeThreshold }
    /**
     * Takes any value, unlike the library, which throws IllegalArgumentException for a degree
     * outside -360 to 360.
     */
    fun setMaxDegree(maxDegree: Float) { this.maxDegree = maxDegree }
    fun setDirections(directions: List<Direction>) { this.directions = directions }
    fun setCanScrollHorizontal(canScrollHorizontal: Boolean) { this.canScrollHorizontal = canScrollHorizontal }
    fun setCanScrollVertical(canScrollVertical: Boolean) { this.canScrollVertical = canScrollVertical }
    fun setSwipeableMethod(swipeableMethod: SwipeableMethod) { this.swipeableMethod = swipeableMethod }
    fun setSwipeAnimationSetting(setting: SwipeAnimationSetting) { swipeAnimationSetting = setting }
    fun setRewindAnimationSetting(setting: RewindAnimationSetting) { rewindAnimationSetting = setting }

    override fun generateDefaultLayoutParams() =
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        // The card on top is added last, so it is drawn over the ones behind it.
        val last = Math.min(topPosition + visibleCount, state.itemCount) - 1
        for (position in last downTo topPosition) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            layoutDecoratedWithMargins(view, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            place(view, position - topPosition)
        }
        val top = findViewByPosition(topPosition) ?: return
        if (pendingRewind) {
            pendingRewind = false
            animateTop(0f, 0f, rewindAnimationSetting.duration, rewindAnimationSetting.interpolator) {
                listener.onCardRewound()
            }
        }
        if (appearedPosition != topPosition) {
            appearedPosition = topPosition
            listener.onCardAppeared(top, topPosition)
        }
    }

    /**
     * The card at index i behind the top one is scaled down i times by the scale interval and moved
     * i translation intervals (dp) toward the side the stack comes from.
     */
    private fun place(view: View, index: Int) {
        val scale = Math.pow(scaleInterval.toDouble(), index.toDouble()).toFloat()
        val offset = index * translationInterval * context.resources.displayMetrics.density
        view.scaleX = scale
        view.scaleY = scale
        view.translationX = 0f
        view.translationY = when (stackFrom) {
            StackFrom.None -> 0f
            StackFrom.Top -> -offset
            StackFrom.Bottom -> offset
        }
        view.rotation = 0f
        if (index == 0) {
            view.translationX = dx
            view.translationY = dy
            view.rotation = if (width == 0) 0f else maxDegree * Math.max(-1f, Math.min(1f, dx / width))
        }
    }

    private fun topView() = if (topPosition < itemCount) findViewByPosition(topPosition) else null

    private fun dragDirection() = if (Math.abs(dx) >= Math.abs(dy)) {
        if (dx < 0) Direction.Left else Direction.Right
    } else {
        if (dy < 0) Direction.Top else Direction.Bottom
    }

    /** How far the top card is dragged, as a part of the stack's width or height, at most 1. */
    private fun dragRatio(): Float {
        val ratio = if (Math.abs(dx) >= Math.abs(dy)) Math.abs(dx) / width else Math.abs(dy) / height
        return Math.min(1f, ratio)
    }

    internal fun drag(distanceX: Float, distanceY: Float) {
        val top = topView() ?: return
        if (!swipeableMethod.canSwipeManually() || animator != null) return
        if (canScrollHorizontal) dx += distanceX
        if (canScrollVertical) dy += distanceY
        dragging = true
        place(top, 0)
        listener.onCardDragging(dragDirection(), dragRatio())
    }

    internal fun release() {
        if (!dragging) return
        dragging = false
        val direction = dragDirection()
        if (dragRatio() >= swipeThreshold && directions.contains(direction)) {
            swipeTop(direction, swipeAnimationSetting.duration, swipeAnimationSetting.interpolator)
        } else {
            animateTop(0f, 0f, swipeAnimationSetting.duration, swipeAnimationSetting.interpolator) {
                listener.onCardCanceled()
            }
        }
    }

    internal fun swipe() {
        if (!swipeableMethod.canSwipeAutomatically() || animator != null || topView() == null) return
        swipeTop(swipeAnimationSetting.direction, swipeAnimationSetting.duration, swipeAnimationSetting.interpolator)
    }

    internal fun rewind() {
        if (topPosition == 0 || animator != null) return
        val (startX, startY) = outside(rewindAnimationSetting.direction)
        dx = startX
        dy = startY
        pendingRewind = true
        topPosition--
    }

    /** Where a card leaving in the direction ends: twice the stack's size away. */
    private fun outside(direction: Direction) = when (direction) {
        Direction.Left -> Pair(-2f * width, 0f)
        Direction.Right -> Pair(2f * width, 0f)
        Direction.Top -> Pair(0f, -2f * height)
        Direction.Bottom -> Pair(0f, 2f * height)
    }

    private fun swipeTop(direction: Direction, duration: Int, interpolator: Interpolator) {
        val (endX, endY) = outside(direction)
        animateTop(endX, endY, duration, interpolator) { view ->
            val position = topPosition
            dx = 0f
            dy = 0f
            topPosition++
            listener.onCardDisappeared(view, position)
            listener.onCardSwiped(direction)
        }
    }

    private fun animateTop(endX: Float, endY: Float, duration: Int, interpolator: Interpolator, onEnd: (View) -> Unit) {
        val view = topView() ?: return
        val startX = dx
        val startY = dy
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration.toLong()
            this.interpolator = interpolator
            addUpdateListener {
                dx = startX + (endX - startX) * it.animatedFraction
                dy = startY + (endY - startY) * it.animatedFraction
                place(view, 0)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                    dx = endX
                    dy = endY
                    onEnd(view)
                }
            })
            start()
        }
    }
}

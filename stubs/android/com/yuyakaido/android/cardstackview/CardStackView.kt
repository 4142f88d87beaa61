/*
 * Replacement for the card-stack-view library (not served): a RecyclerView that hands drags to its
 * CardStackLayoutManager and starts to show a new list from its first card.
 */
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.support.v7.widget.RecyclerView

class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() {
            manager?.topPosition = 0
        }
    }

    /**
     * With any other layout manager, swipe, rewind and drags do nothing here, unlike the library's
     * CardStackView, which throws when it is given a layout manager that is not a
     * CardStackLayoutManager.
     */
    private val manager get() = layoutManager as? CardStackLayoutManager

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
    }

    fun swipe() {
        manager?.swipe()
    }

    fun rewind() {
        manager?.rewind()
    }

    /**
     * A tap reaches the card's own views; a move past the touch slop becomes a drag of the top card.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> return Math.abs(e.x - downX) > touchSlop || Math.abs(e.y - downY) > touchSlop
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val manager = manager ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                manager.drag(e.x - lastX, e.y - lastY)
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> manager.release()
        }
        return true
    }
}

/*
 * Insets every child by half of space on each side, so two neighbours together leave a full space
 * gap. It then paints four strips around each child so the whole margin takes the paint colour.
 */
package com.torlavo.kouzidai.ui.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Spaces a grid's cells by [space] pixels on every side and paints the gaps in [colorRes].
 */
class DividerGridItemDecoration(context: Context?, private val space: Int, colorRes: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    init {
        // With a null context the paint keeps its default colour.
        context?.let { paint.color = ContextCompat.getColor(it, colorRes) }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer halving drops an odd pixel: space 5 gives 2 per side, so neighbours end up 4
        // apart.
        outRect.set(space / 2, space / 2, space / 2, space / 2)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val half = space / 2
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val left = child.left - half
            val top = child.top - half
            val right = child.right + half
            val bottom = child.bottom + half
            // The top and bottom strips span the widened width and so cover the corners; the side
            // strips span only the child's height.
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), child.top.toFloat(), paint)
            c.drawRect(left.toFloat(), child.bottom.toFloat(), right.toFloat(), bottom.toFloat(), paint)
            c.drawRect(left.toFloat(), child.top.toFloat(), child.left.toFloat(), child.bottom.toFloat(), paint)
            c.drawRect(child.right.toFloat(), child.top.toFloat(), right.toFloat(), child.bottom.toFloat(), paint)
        }
    }
}

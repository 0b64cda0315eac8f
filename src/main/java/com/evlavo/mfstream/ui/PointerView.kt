package com.evlavo.mfstream.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A mouse cursor: a white arrow (thin black outline) whose pointer tip is placed exactly on the
 * injected touch point, so what you see is where clicks land. RemotePointer drives [moveTo].
 */
class PointerView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /** Tip (anchor) position in view pixels — used as the location of injected events. */
    var px = 0f; private set
    var py = 0f; private set

    /**
     * The fill is painted first and the outline second, so the outline stays visible on top of the
     * white body.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE;  style = Paint.Style.FILL }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 0, 0, 0); style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    private val path = Path()

    init {
        // Classic arrow pointer, tip at (0,0): (x,y) pairs in a 16-unit grid, scaled to dp.
        val s = resources.displayMetrics.density * 1.6f
        // Each point is multiplied by s. At density 2, s is 3.2, so the 18-unit-tall arrow is
        // about 58 px.
        val pts = floatArrayOf(0f,0f, 0f,16f, 4f,12.5f, 6.5f,18f, 9f,17f, 6.5f,11.5f, 11f,11.5f)
        path.moveTo(pts[0] * s, pts[1] * s)
        var i = 2
        while (i < pts.size) { path.lineTo(pts[i] * s, pts[i + 1] * s); i += 2 }
        path.close()
        edge.strokeWidth = resources.displayMetrics.density * 1.5f
    }

    /**
     * This is the only place the tip moves. invalidate() makes onDraw repaint the arrow at the new
     * tip.
     */
    fun moveTo(x: Float, y: Float) { px = x; py = y; invalidate() }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(px, py)   // tip sits on (px,py)
        canvas.drawPath(path, fill)
        canvas.drawPath(path, edge)
        canvas.restore()
    }
}

// Stand-in for the MPAndroidChart library (not served by any registry here): only what MainActivity calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.LineData

/** Draws the first data set as a line, x across its entries, y between the left axis' bounds. */
class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: LineData? = null
    val xAxis = AxisBase()
    val axisLeft = AxisBase()
    val axisRight = AxisBase()
    val description = Description()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; textSize = 16f }

    fun clear() {
        data = null
        invalidate()
    }

    fun notifyDataSetChanged() = invalidate()

    /**
     * Draws only the first data set, always with circles, and never draws the description, x axis
     * or right axis. MPAndroidChart draws every data set and honours those settings.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dataSet = data?.getDataSetByIndex(0) ?: return
        val entries = dataSet.entries
        if (entries.isEmpty()) return
        val minX = entries.first().x
        val spanX = (entries.last().x - minX).takeIf { it > 0f } ?: 1f
        val spanY = axisLeft.axisMaximum - axisLeft.axisMinimum
        fun px(x: Float) = (x - minX) / spanX * width
        fun py(y: Float) = height * (1 - (y - axisLeft.axisMinimum) / spanY)
        paint.color = dataSet.color
        entries.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
        entries.forEach { canvas.drawCircle(px(it.x), py(it.y), dataSet.circleRadius, paint) }
        if (axisLeft.drawsLabels) {
            paint.color = Color.BLACK
            for (step in 0..4) {
                val value = axisLeft.axisMinimum + spanY * step / 4
                val label = axisLeft.valueFormatter.getAxisLabel(value, axisLeft)
                canvas.drawText(label, 4f, py(value).coerceIn(paint.textSize, height.toFloat()), paint)
            }
        }
    }
}

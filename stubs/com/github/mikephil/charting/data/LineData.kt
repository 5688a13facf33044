// Stand-in for the MPAndroidChart library (not served by any registry here): only what MainActivity calls.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

/** One line: its entries, drawn as points joined in its colour; the other settings are not drawn. */
class LineDataSet(val entries: List<Entry>, val label: String) {
    var color = Color.BLUE
    var circleRadius = 4f

    /**
     * These four setters do nothing here, while MPAndroidChart stores each setting and draws with
     * it.
     */
    fun setValueTextColor(color: Int) {}
    fun setCircleColor(color: Int) {}
    fun setDrawValues(enabled: Boolean) {}
    fun setDrawCircles(enabled: Boolean) {}
}

class LineData(vararg dataSets: LineDataSet) {
    private val dataSets = dataSets.toMutableList()

    val dataSetCount get() = dataSets.size

    fun getDataSetByIndex(index: Int): LineDataSet? = dataSets.getOrNull(index)

    fun clearValues() = dataSets.clear()
}

// Stand-in for the MPAndroidChart library (not served by any registry here): only what MainActivity calls.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/** An axis: its range, its label formatter and whether its labels are drawn. */
class AxisBase {
    /**
     * Fixed at 0 to 100 until set, whereas MPAndroidChart computes an unset range from the data.
     */
    var axisMinimum = 0f
    var axisMaximum = 100f
    var valueFormatter = ValueFormatter()
    var drawsLabels = true
        private set

    fun setDrawLabels(enabled: Boolean) {
        drawsLabels = enabled
    }
}

/** The chart's description text; the stand-in draws none. */
class Description {
    var isEnabled = true
}

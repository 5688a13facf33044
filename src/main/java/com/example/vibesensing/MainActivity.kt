/*
 * Reads the accelerometer's z axis, gathers samples into 1024-sample blocks and turns the
 * strongest vibration frequency in each block into a spin rate. onSensorChanged buffers values and
 * sums timestamp gaps. A full block goes to calculateRPMFromFFT, which windows and transforms it,
 * picks a peak in a 2–80 Hz band and smooths the RPM over recent blocks. It also derives moment of
 * inertia and kinetic energy from four text fields, then posts text, a stroke colour and a chart
 * of recent peaks to the UI thread. The pause button and lifecycle callbacks register and
 * unregister the listener, and reset clears the buffer, maximum, peak list and chart.
 */
package com.example.vibesensing

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import org.jtransforms.fft.DoubleFFT_1D
import kotlin.math.cos
import kotlin.random.Random

class MainActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Set by the pause button. onResume registers the listener again only while this is false, so
     * a paused screen stays paused after returning from the background.
     */
    private var isPaused = false
    private var isFlashingPaused = false
    /**
     * Written by pauseEverything and resumeEverything and read by detectSpinEvents. It is separate
     * from timerRunning, which onSensorChanged sets and onPause clears.
     */
    private var isTimerRunning = false

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var lastZ = 0f
    private var lastSpinEventTime = 0L
    private var lastSampleTime = 0L
    /**
     * Gap totals since the last processed block. Example: 1024 gaps summing to 2,000,000,000 ns
     * give 1024 × 1e9 / 2e9 = 512 samples a second.
     */
    private var sampledNanos = 0L
    private var sampledIntervals = 0
    private var rpm = 0
    /**
     * Holds the largest unsmoothed estimate since the last reset, so it can exceed every value
     * that was displayed.
     */
    private var rpmMax = 0f

    private var totalMass = 0f
    private var totalInertia = 0f
    private var boostSetting = 0f
    private var isGravityOn = true
    private var startTime = 0L
    private var timerRunning = false

    /**
     * Peak frequency in Hz for each processed block, oldest first. It is capped at 200 entries and
     * is what the chart plots.
     */
    private val peakFrequencyList = mutableListOf<Float>()
    /**
     * Must be true for onSensorChanged to buffer anything.
     */
    private var isRunning = true
    private val sensorDataBuffer = mutableListOf<Float>()
    /**
     * At 512 samples a second, one block takes 2 s to fill, so a new estimate appears about every
     * 2 s.
     */
    private val fftSize = 1024
    private val handler = Handler(Looper.getMainLooper())

    val smoothingWindowSize = 4
    val rpmHistory = mutableListOf<Float>()
    /**
     * Its callback passes values through updateSmoothedRpm, so anything it delivers joins the same
     * four-entry history as the FFT estimates.
     */
    val rpmAnalyzer = RpmAnalyzer(samplingRate = 512.0) { rawRpm ->
        updateSmoothedRpm(rawRpm.toFloat())
    }

    /**
     * Both thresholds are equal, so in detectSpinEvents any z above 0.02 can resume and any z
     * below it can pause. A value of exactly 0.02 does neither.
     */
    private val spinThreshold = 0.02f
    private val stopThreshold = 0.02f

    private lateinit var rpmDisp: TextView
    private lateinit var rpmMaxTextView: TextView
    private lateinit var resetButton: Button
    private lateinit var quitButton: Button
    private lateinit var pauseButton: Button
    private lateinit var psdGraph: LineChart
    private lateinit var timerTextView: TextView
    private lateinit var timerManager: TimerManager
    private lateinit var spinningTopCircle: ImageView // Declare the circle at the top level
    private lateinit var coreMassInput: EditText
    private lateinit var coreRadiusInput: EditText
    private lateinit var ringMassInput: EditText
    private lateinit var ringRadiusInput: EditText
    private lateinit var snapshotButton: Button
    private var boostSlider: SeekBar? = null
    private var fftSlider: SeekBar? = null
    private lateinit var kineticEnergyOutput: TextView
    private lateinit var inertiaOutput: TextView

    /**
     * The sensor is not registered here; onResume does that, since it always follows onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Local reference to the circle, used by the reset button
        val spinningTopCircleView = findViewById<ImageView>(R.id.spinningTopCircle)

        kineticEnergyOutput = findViewById(R.id.kineticEnergyOutput)
        inertiaOutput = findViewById(R.id.inertiaOutput)

        coreMassInput = findViewById(R.id.coreMassInput)
        coreRadiusInput = findViewById(R.id.coreRadiusInput)
        ringMassInput = findViewById(R.id.ringMassInput)
        ringRadiusInput = findViewById(R.id.ringRadiusInput)

        rpmDisp = findViewById(R.id.rpmDisp)
        rpmMaxTextView = findViewById(R.id.rpmMaxText)
        timerTextView = findViewById(R.id.timerText)
        timerManager = TimerManager(timerTextView)
        timerTextView.text = "0:00:0"

        pauseButton = findViewById(R.id.pauseButton)
        resetButton = findViewById(R.id.resetButton)
        quitButton = findViewById(R.id.quitButton)
        psdGraph = findViewById(R.id.psdGraph)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Grams and millimetres, as converted in calculateRPMFromFFT. With these defaults, inertia
        // is 10 g at 5 mm (2.5e-7 kg·m²) plus half of 40 g at 15 mm (4.5e-6 kg·m²), a total of
        // 4.75e-6 kg·m², shown as 47.50 g·cm².
        coreMassInput.setText("10")
        coreRadiusInput.setText("5")
        ringMassInput.setText("40")
        ringRadiusInput.setText("15")

        pauseButton.setOnClickListener {
            isPaused = !isPaused
            if (isPaused) {
                pauseEverything()
                pauseButton.text = "Resume"
            } else {
                resumeEverything()
                pauseButton.text = "Pause"
            }
        }

        quitButton.setOnClickListener {
            quitApp()
        }

        // Reset clears the raw buffer, maximum, peak list and chart. rpmHistory and the gap totals
        // are kept, so the next displayed RPM still averages in estimates from before the reset.
        resetButton.setOnClickListener {
            rpm = 0
            rpmDisp.text = "0"
            timerManager.stopTimer()
            startTime = 0
            timerTextView.text = "0:00:0"
            timerManager.startTimer()
            sensorDataBuffer.clear()
            rpmMax = 0f
            rpmMaxTextView.text = "MAX: 0"

            spinningTopCircleView.setImageResource(R.drawable.empty_circle)

            val lineData = psdGraph.data
            lineData?.clearValues()
            psdGraph.setBackgroundColor(Color.parseColor("#E6E6FA"))

            if (lineData != null && lineData.dataSetCount > 0) {
                val dataSet = lineData.getDataSetByIndex(0) as? LineDataSet
                dataSet?.apply {
                    setDrawCircles(true)
                    setCircleColor(Color.RED)
                    circleRadius = 5f
                }
            }

            psdGraph.xAxis.setDrawLabels(false)
            psdGraph.description.isEnabled = true
            psdGraph.axisLeft.setDrawLabels(true)
            psdGraph.axisRight.setDrawLabels(true)
            // clear() drops the data set styled just above. An empty LineData is then installed,
            // so the chart stays blank until the next block calls updateGraphWithPeakFrequencies.
            psdGraph.clear()
            psdGraph.data = LineData()
            psdGraph.notifyDataSetChanged()
            psdGraph.invalidate()
            peakFrequencyList.clear()

            Log.d("VibeSensing", "Graph reset successfully.")
        }
    }

    /**
     * Zeroing lastSampleTime here keeps the pause out of the gap totals. Setting isFlashingPaused
     * freezes the circle on its current colour.
     */
    private fun pauseEverything() {
        sensorManager.unregisterListener(this)
        lastSampleTime = 0L
        timerManager.pauseTimer()
        isTimerRunning = false
        isFlashingPaused = true
    }

    /**
     * With no accelerometer, the timer still resumes but no samples arrive.
     */
    private fun resumeEverything() {
        accelerometer?.also {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_FASTEST)
        }
        timerManager.resumeTimer()
        isTimerRunning = true
        isFlashingPaused = false
    }

    /**
     * timeElapsed is fixed at 1.0, so the result is just the difference: 1800 then 1770 gives
     * 30.00. A rising rate shows as a negative decay.
     */
    fun calculateRPMDecay(previousRpm: Double, currentRpm: Double): Double {
        val timeElapsed = 1.0
        val rpmDecay = (previousRpm - currentRpm) / timeElapsed
        val rpmDecayFormatted = String.format("%.2f", rpmDecay)
        val rpmDecayView = findViewById<TextView>(R.id.rpmDecay)
        rpmDecayView.text = "Decay: $rpmDecayFormatted"
        return rpmDecay
    }

    private fun pauseFlashingCircle() {
        isFlashingPaused = true
    }

    private fun resumeFlashingCircle() {
        isFlashingPaused = false
    }

    /**
     * Pausing unregisters the listener, so after a pause no further events reach this check until
     * something registers the listener again.
     */
    private fun detectSpinEvents(event: SensorEvent) {
        val zValue = event.values[2]
        if (zValue > spinThreshold && !isTimerRunning) {
            resumeEverything()
        }
        if (zValue < stopThreshold && isTimerRunning) {
            pauseEverything()
        }
    }

    private fun quitApp() {
        // finishAffinity closes this task's activities, and System.exit then ends the process.
        finishAffinity()
        System.exit(0)
    }

    private fun startFlashingCircle() {
        val flashDuration = 500L
        val colors = arrayOf(
            Color.parseColor("#B3A7FF"),
            Color.parseColor("#A2C2FF"),
            Color.parseColor("#9E4FD1"),
            Color.parseColor("#8A59FF"),
            Color.parseColor("#6F79FF"),
            Color.parseColor("#A1A6FF")
        )

        // The runnable reposts itself every 500 ms until onPause removes it. Pausing only skips the
        // colour change and does not stop the posting.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFlashingPaused) {
                    val randomColor = colors[Random.nextInt(colors.size)]
                    spinningTopCircle.setColorFilter(randomColor, PorterDuff.Mode.SRC_IN)
                }
                handler.postDelayed(this, flashDuration)
            }
        }, flashDuration)
    }

    /**
     * The view is looked up here rather than in onCreate. Each call starts a fresh self-reposting
     * runnable, and onPause removes it again.
     */
    override fun onResume() {
        super.onResume()
        spinningTopCircle = findViewById(R.id.spinningTopCircle)
        startFlashingCircle()
        if (!isPaused) accelerometer?.also { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
        lastSampleTime = 0L
        // Passing null removes every pending runnable on this handler, which stops the flashing
        // loop.
        handler.removeCallbacksAndMessages(null)
        timerManager.stopTimer()
        timerRunning = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER && isRunning) {
            val z = event.values[2]
            sensorDataBuffer.add(z)
            // The sampling rate comes from the gaps between timestamps (ns); lastSampleTime is 0
            // after the listener is unregistered, so a pause isn't counted as a gap.
            if (lastSampleTime != 0L) {
                sampledNanos += event.timestamp - lastSampleTime
                sampledIntervals++
            }
            lastSampleTime = event.timestamp

            // The timer starts on the first accelerometer sample, and again on the first one
            // after onPause stops it.
            if (!timerRunning) {
                timerManager.startTimer()
                timerRunning = true
            }

            // The block is copied before the buffer is cleared, and the FFT works on that copy.
            // Zeroing the gap totals makes the next rate cover only the next block.
            if (sensorDataBuffer.size >= fftSize) {
                calculateRPMFromFFT(sensorDataBuffer.toFloatArray())
                sensorDataBuffer.clear()
                sampledNanos = 0L
                sampledIntervals = 0
            }
        }
    }

    private fun calculateRPMFromFFT(zSamples: FloatArray) {
        try {
            for (i in zSamples.indices) {
                // Hann window: the multiplier is 0 at i = 0 and i = 1023 and reaches about 1
                // mid-block. This tapers the block edges so energy leaks less into neighbouring
                // bins.
                val multiplier = 0.5 * (1 - cos(2.0 * Math.PI * i / (zSamples.size - 1)))
                zSamples[i] = (zSamples[i] * multiplier).toFloat()
            }
            val fft = DoubleFFT_1D(zSamples.size.toLong())
            // JTransforms complexForward expects interleaved pairs, with the real part at 2i and
            // the imaginary part at 2i+1. The imaginary parts are zero because the input is real.
            val fftData = DoubleArray(zSamples.size * 2)
            for (i in zSamples.indices) {
                fftData[i * 2] = zSamples[i].toDouble()
                fftData[i * 2 + 1] = 0.0
            }
            fft.complexForward(fftData)
            // Only the first N/2 bins are kept. For real input, the upper half mirrors the lower
            // half.
            val psd = DoubleArray(zSamples.size / 2)
            for (i in psd.indices) {
                val re = fftData[i * 2]
                val im = fftData[i * 2 + 1]
                psd[i] = re * re + im * im
            }

            val samplingRate = sampledIntervals * 1e9 / sampledNanos
            // The rate comes from the block's timestamps. Each bin spans samplingRate / N, at 512
            // samples a second 512 / 1024 = 0.5 Hz, so the inclusive search runs from bin 4 (2 Hz)
            // to bin 160 (80 Hz); below 160 samples a second 80 Hz lies past the last bin, so the
            // search ends there. The range is never empty, so the fallback to 0 is not reached for
            // this block size.
            val startIdx = (2 / (samplingRate / zSamples.size)).toInt()
            val endIdx = minOf((80 / (samplingRate / zSamples.size)).toInt(), psd.size - 1)
            val searchSpaceIdx = startIdx..endIdx
            // Ties go to the lowest bin, because maxByOrNull keeps the first largest value.
            val peakIdx = searchSpaceIdx.maxByOrNull { psd[it] } ?: 0
            // Example: at 512 samples a second a peak at bin 60 gives 60 × 0.5 = 30 Hz, which is
            // 1800 RPM below.
            val peakFreqHz = peakIdx * samplingRate / zSamples.size

            Log.d("FFT_Debug", "Peak Frequency: $peakFreqHz Hz")
            peakFrequencyList.add(peakFreqHz.toFloat())

            // Dropping from the front keeps the 200 most recent peaks, with the newest at the
            // highest chart index.
            if (peakFrequencyList.size > 200) {
                peakFrequencyList.removeAt(0)
            }

            // Estimates come in steps of one bin × 60: 0.5 Hz × 60 = 30 RPM at 512 samples a
            // second.
            val calculatedRPM = (peakFreqHz * 60).toInt()
            // The displayed RPM is this smoothed value, while rpmMax below compares the raw
            // calculatedRPM.
            val currentRPM = updateSmoothedRpm(calculatedRPM.toFloat())
            Log.d("FFT_Debug", "Calculated RPM: $calculatedRPM")
            Log.d("FFT_Debug", "Smoothed RPM: $currentRPM")

            if (calculatedRPM > rpmMax) {
                rpmMax = calculatedRPM.toFloat()
            }

            // Automatically calculate Moment of Inertia from Core + Rings
            val coreMass = coreMassInput.text.toString().toFloatOrNull() ?: 0f
            val coreRadius = coreRadiusInput.text.toString().toFloatOrNull() ?: 0f
            val ringMass = ringMassInput.text.toString().toFloatOrNull() ?: 0f
            val ringRadius = ringRadiusInput.text.toString().toFloatOrNull() ?: 0f

            // Convert grams to kilograms
            val coreMassKg = coreMass / 1000f
            val ringMassKg = ringMass / 1000f

            // Convert mm to meters
            val coreRadiusM = coreRadius / 1000f
            val ringRadiusM = ringRadius / 1000f

            // Moment of Inertia = core m·r² + ½ · ring m·r²
            val inertia = (coreMassKg * coreRadiusM * coreRadiusM) + (0.5f * ringMassKg * ringRadiusM * ringRadiusM)
            // 1 kg·m² is 1000 g × 10,000 cm², so it converts to 1e7 g·cm².
            val inertiaInGramCm2 = inertia * 10_000_000f
            totalInertia = inertia
            Log.d("Inertia_Debug", "Moment of Inertia (MOI): $inertia")

            // Inertia is 0 when every field is blank, unparsable or zero. In that case the
            // kinetic-energy text keeps its previous value.
            if (totalInertia > 0f) {
                // Example: with the default inertia and 1800 RPM, ω = 2π × 30 ≈ 188.5 rad/s, and
                // KE = 0.5 × 4.75e-6 × 35,531 ≈ 0.0844 J, shown as 84.39 mJ.
                val omega = (2.0 * Math.PI * currentRPM) / 60.0
                val kineticEnergy = (0.5 * totalInertia * omega * omega)
                val kineticEnergyMilli = kineticEnergy * 1000.0

                Log.d("Physics", "RPM: $currentRPM | ω: ${"%.2f".format(omega)} rad/s")
                Log.d("Physics", "MOI: ${"%.6e".format(totalInertia)} kg·m²")
                Log.d("Physics", "KE: ${"%.4f".format(kineticEnergy)} J")

                runOnUiThread {
                    kineticEnergyOutput.text = "Kinetic Energy: %.2f mJ".format(kineticEnergyMilli)
                    inertiaOutput.text = "MOI: %.2f g·cm²".format(inertiaInGramCm2)
                }
            } else {
                Log.w("Physics", "Total inertia is zero — skipping KE calculation")
            }

            // View changes are posted to the UI thread. The chart is rebuilt from the whole peak
            // list on every block.
            runOnUiThread {
                rpmDisp.text = String.format("%.0f", currentRPM)
                setCircleStrokeColor(currentRPM.toInt())
                updateGraphWithPeakFrequencies(peakFrequencyList)
                rpmMaxTextView.text = String.format("MAX: %.0f", rpmMax)
            }

        } catch (e: Exception) {
            Log.e("FFT_Debug", "Error in calculateRPMFromFFT", e)
        }
    }

    /**
     * Each call builds a new data set with x = list index and y = peak Hz, replacing whatever the
     * chart held.
     */
    private fun updateGraphWithPeakFrequencies(frequencies: List<Float>) {
        val entries = frequencies.mapIndexed { index, value -> Entry(index.toFloat(), value) }
        val dataSet = LineDataSet(entries, "RPM / Revs per Minute <-> Hertz / Vibes per Second")
        dataSet.color = Color.BLUE
        dataSet.setValueTextColor(Color.BLACK)
        dataSet.setCircleColor(Color.BLUE)
        dataSet.setDrawValues(false)

        val yAxis = psdGraph.axisLeft
        // The left axis is fixed at 10–45 Hz, so peaks outside that range fall off the visible
        // area.
        yAxis.axisMaximum = 45.0f
        yAxis.axisMinimum = 10.0f
        yAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                // Define the thresholds
                val low = 2.0f
                val medium = 5.0f
                val high = 15.0f

                // Logic to round the frequency to the nearest threshold
                val roundedFreq = when {
                    value <= low -> low
                    value <= medium -> medium
                    value <= high -> high
                    else -> value
                }

                return roundedFreq.toString() // Return the simplified frequency label
            }
        }

        psdGraph.setBackgroundColor(Color.parseColor("#E6E6FA"))
        psdGraph.xAxis.setDrawLabels(false)
        psdGraph.description.isEnabled = false
        psdGraph.axisLeft.setDrawLabels(true)
        psdGraph.axisRight.setDrawLabels(true)

        psdGraph.data = LineData(dataSet)
        psdGraph.invalidate()
    }

    /**
     * A moving average over at most four values. With history 1800, 1770, 1830, 1800, a new 1860
     * drops the first 1800 and returns (1770 + 1830 + 1800 + 1860) / 4 = 1815. The first calls
     * average fewer values.
     */
    fun updateSmoothedRpm(newRpm: Float): Float {
        rpmHistory.add(newRpm)
        if (rpmHistory.size > smoothingWindowSize) {
            rpmHistory.removeAt(0)
        }
        return rpmHistory.average().toFloat()
    }

    /**
     * Only a GradientDrawable background is restyled; any other background returns early. Example:
     * 1800 RPM gives green, 999 gives blue and 3001 gives red.
     */
    private fun setCircleStrokeColor(rpm: Int) {
        val circleDrawable = spinningTopCircle.background as? GradientDrawable ?: return
        val strokeColor = when {
            rpm < 1000 -> Color.BLUE
            rpm in 1000..3000 -> Color.GREEN
            else -> Color.RED
        }
        circleDrawable.setStroke(8, strokeColor)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}

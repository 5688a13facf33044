/*
 * Exercises MainActivity through its views under Robolectric. Each test gets a fresh activity from
 * startApp, feeds it accelerometer blocks with sendSamples and moves the main looper's clock by
 * hand. The sine blocks from block have known peaks, so the expected RPM, inertia, energy and
 * graph values follow by arithmetic. Private members are reached by reflection where no view
 * exposes them.
 */
package com.example.vibesensing

import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
    }

    /** One 1024-sample block of z values: a sine of each given frequency (Hz) and amplitude. */
    private fun block(vararg waves: Pair<Double, Double>, rate: Int = 512) =
        List(1024) { i -> waves.sumOf { (hz, amp) -> amp * sin(2 * PI * hz * i / rate) }.toFloat() }

    private fun text(id: String) = activity.view<TextView>(id).text.toString()

    private fun tap(id: String) = activity.view<Button>(id).performClick()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Reads the ring colour from the shadow of the circle's GradientDrawable background.
     */
    private fun strokeColor() = shadowOf(activity.view<ImageView>("spinningTopCircle").background as GradientDrawable).strokeColor

    private val graph get() = activity.view<LineChart>("psdGraph")

    /** The peak frequencies (Hz) that the graph shows, oldest first. */
    private fun peaks() = graph.data!!.getDataSetByIndex(0)!!.entries.map { it.y }

    /** The app goes to the background (onPause) and comes back (onResume). */
    private fun leaveAndReturn(whileAway: () -> Unit = {}) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(activity)
        whileAway()
        callActivityOnResume(activity)
    }

    @Test
    fun startShowsDefaultsAndKeepsScreenOn() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(listOf("10", "5", "40", "15"),
            listOf("coreMassInput", "coreRadiusInput", "ringMassInput", "ringRadiusInput").map(::text))
        assertEquals("0:00:0", text("timerText"))
    }

    @Test
    fun rpmIsSmoothedAndMaxFollowsRawRpm() {
        // A 30 Hz peak is 30 × 60 = 1800 RPM.
        sendSamples(block(30.0 to 1.0))
        assertEquals("1800", text("rpmDisp"))
        assertEquals("MAX: 1800", text("rpmMaxText"))
        // The 60 Hz block gives a raw 3600 RPM. The shown value averages 1800 and 3600 to 2700,
        // while MAX takes the raw 3600.
        sendSamples(block(60.0 to 1.0))
        assertEquals("2700", text("rpmDisp"))
        assertEquals("MAX: 3600", text("rpmMaxText"))
    }

    @Test
    fun samplingRateIsTakenFromTimestamps() {
        // Each block is generated and sent at the same rate. A 30 Hz peak found at 400 Hz and at
        // 100 Hz therefore shows the rate comes from the timestamps rather than a fixed 512.
        sendSamples(block(30.0 to 1.0, rate = 400), 400)
        sendSamples(block(30.0 to 1.0, rate = 100), 100)
        // Half a block, a pause of 10 s, then the other half: the pause doesn't count as sampling time.
        val half = block(30.0 to 1.0, rate = 400)
        sendSamples(half.take(512), 400)
        tap("pauseButton")
        idle(10_000)
        tap("pauseButton")
        sendSamples(half.drop(512), 400)
        val peaks = peaks()
        assertEquals(3, peaks.size)
        peaks.forEach { assertEquals(30f, it, 0.2f) }
    }

    @Test
    fun peakIsSearchedBetween2And80Hz() {
        // 100 Hz lies above the 80 Hz bound, so the weaker 20 Hz wave wins: 20 × 60 = 1200.
        sendSamples(block(100.0 to 1.0, 20.0 to 0.3))
        assertEquals("1200", text("rpmDisp"))
        // 1 Hz lies below the 2 Hz bound, so 20 Hz is again the peak.
        sendSamples(block(1.0 to 1.0, 20.0 to 0.3))
        assertEquals("1200", text("rpmDisp"))
    }

    @Test
    fun inertiaAndKineticEnergyFromFields() {
        sendSamples(block(30.0 to 1.0))
        assertEquals("MOI: 47.50 g·cm²", text("inertiaOutput"))
        // The value matches ½·I·ω²: ω = 1800 RPM ≈ 188.5 rad/s and I = 47.5 g·cm² = 47.5e-7 kg·m²,
        // giving ½ × 47.5e-7 × 188.5² ≈ 0.08439 J.
        assertEquals("Kinetic Energy: 84.39 mJ", text("kineticEnergyOutput"))
    }

    @Test
    fun emptyOrNonNumericFieldsCountZeroAndZeroInertiaSkipsEnergy() {
        // A non-numeric radius counts as zero, which lowers MOI from 47.50 to 45.00.
        activity.view<EditText>("coreRadiusInput").setText("abc")
        sendSamples(block(30.0 to 1.0))
        assertEquals("MOI: 45.00 g·cm²", text("inertiaOutput"))
        // An empty field also counts as zero. Here MOI stays 45.00, and the energy is ½ × 45e-7 ×
        // 188.5² ≈ 79.94 mJ.
        activity.view<EditText>("ringMassInput").setText("")
        sendSamples(block(30.0 to 1.0))
        assertEquals("MOI: 45.00 g·cm²", text("inertiaOutput"))
        assertEquals("Kinetic Energy: 79.94 mJ", text("kineticEnergyOutput"))
    }

    @Test
    fun graphShowsPeakFrequencies() {
        sendSamples(block(30.0 to 1.0))
        sendSamples(block(40.0 to 1.0))
        // Each block adds one point whose y is its peak in Hz.
        assertEquals(listOf(30f, 40f), peaks())
        assertEquals(10f, graph.axisLeft.axisMinimum)
        assertEquals(45f, graph.axisLeft.axisMaximum)
        // The stub's default formatter would give "12.0", so this shows that the activity installs
        // its own formatter.
        assertEquals("15.0", graph.axisLeft.valueFormatter.getAxisLabel(12f, graph.axisLeft))
        assertEquals(0xFFE6E6FA.toInt(), (graph.background as ColorDrawable).color)
    }

    @Test
    fun strokeColourFollowsRpm() {
        sendSamples(block(30.0 to 1.0))
        // 1800 RPM falls in the green band.
        assertEquals(0xFF00FF00.toInt(), strokeColor())
    }

    @Test
    fun strokeColourBandEdges() {
        val setColor = MainActivity::class.java.getDeclaredMethod("setCircleStrokeColor", Int::class.java)
        setColor.isAccessible = true
        // Calls the private method by reflection to probe the band edges: below 1000 is blue, 1000
        // to 3000 inclusive is green, and above 3000 is red.
        val colors = listOf(999, 1000, 3000, 3001).map { setColor.invoke(activity, it); strokeColor() }
        assertEquals(listOf(0xFF0000FF, 0xFF00FF00, 0xFF00FF00, 0xFFFF0000).map { it.toInt() }, colors)
    }

    @Test
    fun circleFlashesUnlessPaused() {
        val circle = activity.view<ImageView>("spinningTopCircle")
        tap("pauseButton")
        // While paused, 600 ms of idling sets no colour filter. After resuming, 500 ms is enough
        // for a filter from the palette to appear.
        idle(600)
        assertNull(circle.colorFilter)
        tap("pauseButton")
        idle(500)
        val palette = listOf("#B3A7FF", "#A2C2FF", "#9E4FD1", "#8A59FF", "#6F79FF", "#A1A6FF").map(android.graphics.Color::parseColor)
        assertTrue((circle.colorFilter as PorterDuffColorFilter).color in palette)
        // The activity's private handler must have nothing queued while the activity is paused,
        // and work queued again after onResume.
        val handler = MainActivity::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(activity) as Handler
        leaveAndReturn { assertFalse(handler.hasMessagesOrCallbacks()) }
        assertTrue(handler.hasMessagesOrCallbacks())
    }

    @Test
    fun timerRunsPausesAndResumes() {
        // A single sample starts the timer, and the 1 ms it takes does not show in tenths.
        sendSamples(listOf(0f))
        idle(4000)
        assertEquals("0:04:0", text("timerText"))
        tap("pauseButton")
        idle(3000)
        assertEquals("0:04:0", text("timerText"))
        tap("pauseButton")
        // Paused time is left out: 4 s before the pause plus 61.3 s after it shows 1:05:3.
        idle(61_300)
        assertEquals("1:05:3", text("timerText"))
        // Leaving and returning resets the timer, and the next sample starts it again from zero.
        leaveAndReturn()
        sendSamples(listOf(0f))
        idle(2000)
        assertEquals("0:02:0", text("timerText"))
    }

    @Test
    fun pauseStopsReadingsUntilResumed() {
        val sensors = shadowOf(sensorManager)
        tap("pauseButton")
        assertEquals("Resume", text("pauseButton"))
        sendSamples(block(30.0 to 1.0))
        assertEquals("0", text("rpmDisp"))
        tap("pauseButton")
        assertEquals("Pause", text("pauseButton"))
        // Resuming readings keeps the activity registered. Leaving while readings are paused
        // leaves it unregistered after onResume.
        assertTrue(sensors.hasListener(activity))
        tap("pauseButton")
        leaveAndReturn()
        assertFalse(sensors.hasListener(activity))
    }

    @Test
    fun resetClearsReadingsAndGraph() {
        sendSamples(block(30.0 to 1.0))
        tap("resetButton")
        assertEquals(listOf("0", "MAX: 0", "0:00:0"), listOf("rpmDisp", "rpmMaxText", "timerText").map(::text))
        val image = activity.view<ImageView>("spinningTopCircle").drawable
        assertEquals(R.drawable.empty_circle, shadowOf(image).createdFromResId)
        // Reset empties the graph's data sets, so the next block's peak becomes the only point.
        assertEquals(0, graph.data!!.dataSetCount)
        sendSamples(block(40.0 to 1.0))
        assertEquals(listOf(40f), peaks())
    }

    @Test
    fun quitEndsTheProcess() {
        // Launcher runs in a separate JVM because quitting ends the process. Exit code 0 and no
        // "after quit" line show that the process ended during the quit step.
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "-Drobolectric.usePreinstrumentedJars=false", "-Dsteps=quit",
            "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Launcher::class.java.name)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(output, 0, process.waitFor())
        assertFalse(output, "after quit" in output)
    }

    @Test
    fun rpmDecayIsShown() {
        // 2000 − 1800 = 200. The call also writes the value to rpmDecay with two decimals.
        assertEquals(200.0, activity.calculateRPMDecay(2000.0, 1800.0), 0.0)
        assertEquals("Decay: 200.00", text("rpmDecay"))
    }

    @Test
    fun smoothingAveragesTheLastFourValues() {
        // A mean over up to the last four values: (1800 + 1900) / 2 = 1850, 7800 / 4 = 1950, and
        // the fifth value drops 1800, giving 8200 / 4 = 2050.
        val smoothed = listOf(1800f, 1900f, 2000f, 2100f, 2200f).map(activity::updateSmoothedRpm)
        assertEquals(listOf(1800f, 1850f, 1900f, 1950f, 2050f), smoothed)
        // The analyzer callback feeds the same four-value history, so 1900 drops out when 3000
        // arrives.
        activity.rpmAnalyzer.callback(3000.0)
        assertEquals(listOf(2000f, 2100f, 2200f, 3000f), activity.rpmHistory)
    }
}

/*
 * Drives the app as a single Robolectric test that is run from the command line. It shares
 * startApp, sendSamples and view with MainActivityTest. After each step it idles the main looper
 * so the printed texts show the step's effects. Frames are paused, so the virtual clock moves only
 * through sendSamples and explicit idling.
 */
package com.example.vibesensing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The phone's part, a stand-in for a real phone: starts MainActivity under Robolectric with an
 * accelerometer, then carries out the steps in -Dsteps, in order: a file of z samples (one a line,
 * 512 a second), pause, reset, quit (taps that button), or id=value (types into that field). After
 * each step it prints the id and text of each view in the layout; at the end it writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h840dp")
class Launcher {
    @Test
    fun run() {
        val activity = startApp()
        // Steps are split on single spaces, so paths and typed values cannot contain spaces. An
        // empty or missing -Dsteps runs no step and still writes the screenshot.
        for (step in System.getProperty("steps", "").split(" ").filter { it.isNotEmpty() }) {
            when {
                "=" in step -> activity.view<EditText>(step.substringBefore('=')).setText(step.substringAfter('='))
                // Any other step is read as a file path. A blank or non-numeric line in that file
                // makes toFloat throw NumberFormatException.
                step in listOf("pause", "reset", "quit") -> activity.view<Button>(step + "Button").performClick()
                else -> sendSamples(File(step).readLines().map { it.trim().toFloat() })
            }
            // Runs the main-thread work that is due now without moving the clock, so the printed
            // texts are current.
            shadowOf(Looper.getMainLooper()).idle()
            println("after $step:")
            printViews(activity.findViewById(android.R.id.content))
        }
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) // lays the screen out
        val screen = activity.window.decorView
        // createBitmap throws if the decor view still has zero width or height, which is why the
        // frame above must lay it out first.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist, because opening the output stream does not create
        // it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printViews(view: View) {
        // Every TextView, buttons and fields included, needs an id, since getResourceEntryName
        // throws for a view without one.
        if (view is TextView) println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        // Visits views depth first, so they print in layout order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}

/**
 * A getter, so each use fetches the SensorManager of the current test's application.
 */
internal val sensorManager: SensorManager get() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)

/** Adds an accelerometer to the phone, then starts MainActivity (onCreate, onStart, onResume). */
fun startApp(): MainActivity {
    // The sensor is added before setup, so it already exists while the activity starts.
    shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
    // Frames wait for the clock instead of moving it on, so only the samples set the time.
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Sends each z value to the registered listeners, stamped 1/rate s apart, moving the clock on with them. */
fun sendSamples(zs: List<Float>, rate: Int = 512) {
    val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    // Stamps continue from the current realtime clock, so a later call, or a pause idled in
    // between, produces later timestamps.
    val start = SystemClock.elapsedRealtimeNanos()
    zs.forEachIndexed { i, z ->
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).setTimestamp(start + i * 1_000_000_000L / rate).build())
        // The clock counts whole milliseconds, so each step ends where sample i + 1 is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((i + 1) * 1000L / rate - i * 1000L / rate))
    }
}

/**
 * Resolves the id from its resource name in the app package, so callers pass names such as
 * "rpmDisp".
 */
fun <T : View> Activity.view(name: String): T = findViewById(resources.getIdentifier(name, "id", packageName))

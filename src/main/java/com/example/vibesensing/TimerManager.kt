/*
 * Keeps a running elapsed time on the main thread. The tick runnable reposts itself every 100 ms
 * and shows elapsedBeforeRun plus the current run's uptime span. Pausing folds the current run
 * into elapsedBeforeRun, and resuming starts a new run. Starting always stops and resets to zero
 * first. The running flag makes repeated pause or resume calls do nothing, so tick is never queued
 * twice.
 */
package com.example.vibesensing

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView

/** Shows the elapsed time as minutes:seconds:tenths, updated every tenth of a second. */
class TimerManager(private val timerTextView: TextView) {

    private val handler = Handler(Looper.getMainLooper())
    private var elapsedBeforeRun = 0L
    private var runStartedAt = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = elapsedBeforeRun + SystemClock.uptimeMillis() - runStartedAt
            // For example, 65 300 ms gives 65300 / 60000 = 1, 65 % 60 = 5 and 653 % 10 = 3, shown
            // as 1:05:3.
            timerTextView.text = String.format("%d:%02d:%d", elapsed / 60_000, elapsed / 1000 % 60, elapsed / 100 % 10)
            handler.postDelayed(this, 100)
        }
    }

    fun startTimer() {
        stopTimer()
        resumeTimer()
    }

    fun stopTimer() {
        pauseTimer()
        elapsedBeforeRun = 0
    }

    fun pauseTimer() {
        if (!running) return
        handler.removeCallbacks(tick)
        elapsedBeforeRun += SystemClock.uptimeMillis() - runStartedAt
        running = false
    }

    fun resumeTimer() {
        if (running) return
        runStartedAt = SystemClock.uptimeMillis()
        running = true
        handler.post(tick)
    }
}
